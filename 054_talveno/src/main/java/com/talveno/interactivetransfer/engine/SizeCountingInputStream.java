/*
 * Wraps an InputStream and counts the bytes each read returns, without counting end-of-stream
 * results. The AtomicLong lets another thread read the count while reading goes on.
 * getByteCountInterval returns the count and resets it to zero: after reading 100 bytes it returns
 * 100, and after 50 more getByteCount returns 50.
 */
package com.talveno.interactivetransfer.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

class SizeCountingInputStream extends InputStream
{
    private InputStream delegate;
    private AtomicLong byteCount;
    
    SizeCountingInputStream(InputStream is)
    {
        delegate = is;
        byteCount = new AtomicLong(0L);
    }
    
    @Override
    public int read() throws IOException
    {
        int data = delegate.read();
        // -1 marks end of stream and is not counted.
        if (data != -1)
            byteCount.incrementAndGet();
        return data;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int count = delegate.read(b, off, len);
        if (count > 0)
            byteCount.addAndGet(count);
        return count;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        int count = delegate.read(b);
        if (count > 0)
            byteCount.addAndGet(count);
        return count;
    }
    
    public long getByteCount()
    {
        return byteCount.get();
    }
    
    public long getByteCountInterval()
    {
        // Read-and-reset is one atomic step, so bytes read concurrently fall into exactly one
        // interval.
        return byteCount.getAndSet(0L);
    }

}
