package com.apple.transporter.core.io;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

/**
 * Guarded Output stream that allows underlying stream to be swapped for another and have all the methods work seamlessly.
 *
 * @param <T> The wrapped output stream type
 *
 * TODO: Should this be a generic or leave it as a plain old OutputStream and perform casts?
 */
public class SwappableWrappedOutputStream<T extends OutputStream> extends OutputStream {
    // write, flush and close take the read lock; swapping the stream takes the write lock
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Only read or replaced while holding the lock, so a swap never happens partway through a
     * write, flush or close.
     */
    private T wrappedStream;

    public SwappableWrappedOutputStream(@Nonnull T wrappedStream) {
        // A nested swappable wrapper is rejected so that each write takes only one lock.
        if(wrappedStream instanceof SwappableWrappedOutputStream) { throw new IllegalArgumentException("wrappedStream is a SwappableWrappedOutputStream this should never happen"); }
        this.wrappedStream = ParamCheck.requireNonNull(wrappedStream, "wrappedStream");
    }

    /**
     * swap one stream for another
     *
     * @param replacementStream the new stream instance.
     * @return the old stream.
     *
     * @throws IllegalArgumentException if <replacementStream> is a SwappableWrappedOutputStream
     * @throws NullPointerException if <replacementStream> is null
     */
    public T swapStream(@Nonnull T replacementStream) {
        // The type check runs before the null check. A null argument fails instanceof, so it still
        // reaches requireNonNull.
        if(replacementStream instanceof SwappableWrappedOutputStream) { throw new IllegalArgumentException("replacementStream is a SwappableWrappedOutputStream this should never happen"); }
        ParamCheck.requireNonNull(replacementStream, "replacementStream");

        Lock writeLock = lock.writeLock();
        try {
            // The write lock waits until in-flight writes, flushes and closes have released their
            // read locks. New ones then block until the swap is done.
            writeLock.lock();
            T resultStream = this.wrappedStream;
            try {
                // Pending data is flushed into the old stream before it is handed back. A failed
                // flush is only logged, and the swap still goes ahead.
                resultStream.flush();
            } catch(IOException iox) {
                Logger.error(iox.getMessage(), iox);
            }
            this.wrappedStream = replacementStream;
            // The old stream is returned unclosed; the caller owns it from here on.
            return resultStream;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void write(int b) throws IOException {
        Lock readLock = lock.readLock();
        try {
            // Readers share the lock, so concurrent writes are not serialized against each other
            // here, only against a swap.
            readLock.lock();
            wrappedStream.write(b);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void write(@Nonnull byte[] b) throws IOException {
        Lock readLock = lock.readLock();
        try {
            readLock.lock();
            wrappedStream.write(b);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void write(@Nonnull byte[] b, int off, int len) throws IOException {
        Lock readLock = lock.readLock();
        try {
            readLock.lock();
            wrappedStream.write(b, off, len);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void flush() throws IOException {
        Lock readLock = lock.readLock();
        try {
            readLock.lock();
            wrappedStream.flush();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void close() throws IOException {
        Lock readLock = lock.readLock();
        try {
            readLock.lock();
            // Closing leaves the wrapped reference in place. After a close, writes and a later
            // swap's flush reach the closed stream.
            wrappedStream.close();
        } finally {
            readLock.unlock();
        }
    }
}
