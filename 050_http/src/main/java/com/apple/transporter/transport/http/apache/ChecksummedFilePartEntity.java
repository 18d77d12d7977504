/*
 * Serves as an HTTP request body that sends one slice of a file and computes a MessageDigest over
 * exactly the bytes sent. getContent opens a fresh channel at the offset and wraps it in a stream
 * capped at size bytes. writeTo reads that stream in 64 KiB chunks and feeds each chunk to the
 * digest, the output and an optional ThroughputMonitor. The digest is published only once the
 * whole part has gone out. The digest object is shared by all writes, so writeTo locks on it.
 * getDigestBytes reads the volatile result, which writeTo clears at the start and sets at the end.
 */
package com.apple.transporter.transport.http.apache;

import com.apple.transporter.core.api.ExceptionTracker;
import com.apple.transporter.core.api.ExecutionContextSupplier;
import com.apple.transporter.core.api.ThroughputMonitor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;

/**
 * Request body for one part of a file (size bytes from offset). The bytes are digested while they
 * are written, so the part's checksum is known once the body has been sent without a second read.
 */
public class ChecksummedFilePartEntity<T> extends AbstractHttpEntity implements ExecutionContextSupplier<T> {
    /**
     * Upper bound per read and write. A 150,001-byte part takes three chunks: 65,536, 65,536 and
     * 18,929.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private final Path path;
    private final long offset;
    private final long size;
    private final MessageDigest digest;

    private T executionContext;
    private ThroughputMonitor throughputMonitor;
    /**
     * Volatile so a thread calling getDigestBytes sees the array set by the writing thread. It
     * stays null while a write runs and after one fails.
     */
    private volatile byte[] digestBytes;

    public ChecksummedFilePartEntity(@Nonnull Path path, long offset, long size, ContentType contentType, String digestAlgorithm) {
        this.path = path;
        this.offset = offset;
        this.size = size;
        if (null != contentType) {
            setContentType(contentType.toString());
        }
        try {
            // An unknown algorithm name fails at construction as IllegalArgumentException, not at
            // the first write.
            this.digest = MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ChecksummedFilePartEntity<T> withExecutionContext(T value) {
        this.executionContext = value;
        return this;
    }

    public ChecksummedFilePartEntity<T> withThroughputMonitor(ThroughputMonitor value) {
        this.throughputMonitor = value;
        return this;
    }

    @Override
    public T getExecutionContext() {
        return executionContext;
    }

    public Optional<ThroughputMonitor> getThroughputMonitor() {
        return Optional.ofNullable(throughputMonitor);
    }

    /**
     * The digest of the bytes of the last complete write; null before one has finished.
     */
    public byte[] getDigestBytes() {
        final byte[] bytes = digestBytes;
        // Hands out a copy so callers cannot alter the stored digest.
        return null == bytes ? null : bytes.clone();
    }

    @Override
    public boolean isRepeatable() {
        // Holds because every getContent, and so every writeTo, reopens the file at the offset.
        return true;
    }

    @Override
    public long getContentLength() {
        return size;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public InputStream getContent() throws IOException {
        final FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
        // Positioning before wrapping makes the stream start at the part's first byte.
        channel.position(offset);
        final InputStream in = Channels.newInputStream(channel);
        return new InputStream() {
            // Counts down from size so reads stop at the part's end even when the file goes on
            // past it.
            private long remaining = size;

            @Override
            public int read() throws IOException {
                if (remaining <= 0) {
                    return -1;
                }
                final int b = in.read();
                if (b >= 0) {
                    remaining--;
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (remaining <= 0) {
                    return -1;
                }
                // len is capped at what remains. The cast cannot overflow because the minimum is
                // never above len, which is an int.
                final int n = in.read(b, off, (int) Math.min(len, remaining));
                if (n > 0) {
                    remaining -= n;
                }
                return n;
            }

            @Override
            public void close() throws IOException {
                // Closing the stream from Channels.newInputStream also closes the channel opened
                // above.
                in.close();
            }
        };
    }

    /**
     * Each write (a retry writes again) starts a new digest and restarts the throughput monitor;
     * a failure is recorded on an execution context that tracks exceptions and rethrown.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        synchronized (digest) {
            digestBytes = null;
            digest.reset();
            if (null != throughputMonitor) {
                throughputMonitor.reset();
            }
            try (InputStream in = getContent()) {
                final byte[] buffer = new byte[BUFFER_SIZE];
                long remaining = size;
                while (remaining > 0) {
                    // Asks for at most one buffer or the rest of the part. A short read is fine;
                    // the loop simply continues.
                    final int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    // The file ended early. For example, a 10-byte file read at offset 5 for 10
                    // bytes reaches end of file with 5 bytes still remaining.
                    if (n < 0) {
                        throw new EOFException("File " + path + " ended " + remaining + " bytes before the end of the part at offset " + offset);
                    }
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                    remaining -= n;
                    if (null != throughputMonitor) {
                        throughputMonitor.updateBytesTransferred(n);
                    }
                }
                out.flush();
                // Only a write that sent every byte sets the digest. digest() also resets the
                // MessageDigest.
                digestBytes = digest.digest();
                if (null != throughputMonitor) {
                    throughputMonitor.setFinished();
                }
            } catch (IOException e) {
                if (executionContext instanceof ExceptionTracker) {
                    ((ExceptionTracker) executionContext).addException(e);
                }
                throw e;
            }
        }
    }
}
