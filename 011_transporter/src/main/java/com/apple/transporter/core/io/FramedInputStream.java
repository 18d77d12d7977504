package com.apple.transporter.core.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a window of a stream: it skips offset bytes before the first read and then ends after
 * size bytes. A negative size reads to the end of the stream.
 */
public class FramedInputStream extends FilterInputStream {
    private final long offset;
    private long remaining;
    private boolean positioned;

    public FramedInputStream(InputStream in, long offset, long size) {
        super(in);
        this.offset = offset;
        // A negative size becomes Long.MAX_VALUE, which in practice means no limit.
        this.remaining = size < 0 ? Long.MAX_VALUE : size;
    }

    public FramedInputStream(InputStream in) {
        this(in, 0L, -1L);
    }

    /**
     * Positioning waits for the first read, skip or available call and runs only once. The flag is
     * set first, so a failed skip is not retried.
     */
    private void position() throws IOException {
        if (positioned) {
            return;
        }
        positioned = true;
        long toSkip = offset;
        while (toSkip > 0) {
            long skipped = in.skip(toSkip);
            if (skipped <= 0) {
                // skip may stop early; a read tells a short stream from a slow one
                if (in.read() < 0) {
                    throw new IOException("The stream ended before the frame offset " + offset);
                }
                // The byte read counts as one byte skipped.
                skipped = 1;
            }
            toSkip -= skipped;
        }
    }

    @Override
    public int read() throws IOException {
        position();
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        position();
        if (remaining <= 0) {
            return -1;
        }
        // The read is capped at remaining, so with size 5 and len 8 only 5 bytes are asked for.
        int count = in.read(b, off, (int) Math.min(len, remaining));
        if (count > 0) {
            remaining -= count;
        }
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        position();
        // Skipping is also capped at the end of the frame.
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        position();
        // The cast holds because the result is at most in.available().
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public boolean markSupported() {
        // A reset could not restore positioned or remaining.
        return false;
    }
}
