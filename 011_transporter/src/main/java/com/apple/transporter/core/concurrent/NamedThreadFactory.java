/*
 * Creates threads named from a fixed prefix and a per-factory sequence number that starts at 1.
 */
package com.apple.transporter.core.concurrent;

import com.apple.transporter.params.api.ParamCheck;

import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnull;

public class NamedThreadFactory implements ThreadFactory
{
    private final String prefix;
    private int counter = 1;

    public NamedThreadFactory(final @Nonnull String prefix)
    {
        this.prefix = ParamCheck.requireNonNullNonEmpty(prefix, "prefix");
    }

    @Override
    public Thread newThread(final @Nonnull Runnable r)
    {
        Thread thread = new Thread(r);
        // With prefix upload, threads are named upload-1, upload-2 and so on.
        thread.setName(prefix + "-" + counter);

        counter++;

        return thread;
    }
}
