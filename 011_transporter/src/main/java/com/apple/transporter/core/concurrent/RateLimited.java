/*
 * Contract for acquiring permits from a rate limit.
 */
package com.apple.transporter.core.concurrent;

import java.util.concurrent.TimeUnit;

public interface RateLimited
{
    double acquire(int permits);

    boolean tryAcquire(int permits, long timeout, TimeUnit unit);
}
