package com.apple.transporter.launcher.util;

import java.util.Random;
import java.util.concurrent.Callable;

public class SleepUtil {

    final int minSleepMs;

    final int maxSleepMs;

    final long totalsSleepMs;

    /**
     * Constructs new SleepUtil instance.
     *
     * @param minSleepMs minimum time to sleep between attempts
     * @param maxSleepMs maximum time to sleep between attempts
     * @param totalsSleepMs total time to keep retrying
     * @throws IllegalArgumentException thrown when any of the arguments are non positive
     */
    public SleepUtil( final int minSleepMs, final int maxSleepMs, final long totalsSleepMs ) {
        if ( minSleepMs <= 0 ) throw new IllegalArgumentException("minSleepMs is <= 0");
        if ( maxSleepMs <= 0 ) throw new IllegalArgumentException("maxSleepMs is <= 0");
        if ( totalsSleepMs <= 0 ) throw new IllegalArgumentException("totalsSleepMs is <= 0");
        this.minSleepMs = minSleepMs;
        this.maxSleepMs = maxSleepMs;
        this.totalsSleepMs = totalsSleepMs;

    }

    /**
     * Runs a callable with various delay and repeat using the semantics:
     * <p>
     * Sleep for at least <code>minSleepMs</code> and at most <code>maxSleepMs</code> between runs. Maximum time to
     * continue attempting to call the <code>callable</code> is <code>totalsSleepMs</code>. If the callable throws an
     * exception, sleep behaves as described and then attempts to call the callable again. If it is called for longer
     * than <code>totalsSleepMs</code>, the exception thrown by the last attempt is propagated. Thread execution on the
     * current thread waits between calls.
     *
     * @param callable the callable which should be called using sleepy retries
     * @param <V> the return value
     * @return the return value
     * @throws Exception when the last invocation to callable throws an exception
     */

    public <V> V runRetryable(final Callable<V> callable) throws Exception {

        // Fixed before the first attempt, so time spent inside the callable counts against the
        // total.
        final long maxTime = System.currentTimeMillis() + totalsSleepMs;

        Random random = null;

        while (true) {
            try {
                return callable.call();
            } catch (Exception ex) {
                // Created only on the first failure, so a call that succeeds at once costs no
                // Random.
                if ( null == random ) random = new Random();

                // nextInt is exclusive of maxSleepMs, so the wait falls in minSleepMs to
                // maxSleepMs minus one; with min 100 and max 50 every wait is 100.
                long sleepTime = Math.max(minSleepMs, random.nextInt(maxSleepMs));
                try {
                    // An interrupt only shortens this wait; the interrupt status is not restored
                    // and retrying goes on.
                    Thread.sleep(sleepTime);
                } catch ( InterruptedException e ) {
                    // ignore.
                }

                // The deadline is checked only after sleeping, so the last attempt can start up to
                // one sleep past totalsSleepMs, and at least one attempt always runs.
                if ( System.currentTimeMillis() > maxTime ) throw ex;
            }
        }
    }
}
