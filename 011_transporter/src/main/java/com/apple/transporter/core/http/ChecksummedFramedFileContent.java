/*
 * Supplies an HTTP request body read from a file, either whole or as a window given by an offset
 * and size, and digests the bytes as they are read. Each getInputStream call reopens the file,
 * resets the shared digest and wraps the stream so that reading it updates that digest.
 * digestBytes belongs after the stream has been fully read. writeTo sends the body through a
 * rate-limited wrapper that appendDebugInfo later reports on, and records write failures in the
 * execution context when that context tracks exceptions.
 */
package com.apple.transporter.core.http;

import com.apple.transporter.core.api.ExceptionTracker;
import com.apple.transporter.core.api.ExecutionContextSupplier;
import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.io.FramedInputStream;
import com.apple.transporter.core.io.RateLimitedOutputStream;
import com.google.api.client.http.AbstractInputStreamContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ChecksummedFramedFileContent<T> extends AbstractInputStreamContent implements ExecutionContextSupplier<T> {
    private final File file;
    private final long offset;
    private final long size;
    /**
     * One digest instance is updated by whichever stream getInputStream last returned, so reading
     * two of its streams at once would mix their bytes into it.
     */
    private final MessageDigest digest;

    private T executionContext;

    private ThroughputMonitor throughputMonitor;
    private RateLimitedOutputStream rateLimitedOutputStream;

    public ChecksummedFramedFileContent(String type, File file, long offset, long size, String digestAlgorithm) {
        super(type);
        // With this set, the library's writeTo closes each stream once it has been copied;
        // withCloseInputStream can turn that off.
        super.setCloseInputStream(true);

        // These checks run only when assertions are enabled.
        assert null != file;
        assert offset >= 0;

        this.file = file;
        this.offset = offset;
        this.size = size;

        try {
            this.digest = MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked exception at construction instead
            // of at upload time.
            throw new RuntimeException(e);
        }
    }

    public ChecksummedFramedFileContent(String type, File file, String digestAlgorithm) {
        // A size of -1 makes getLength report the file length minus the zero offset, which is the
        // whole file.
        this(type, file, 0L, -1L, digestAlgorithm);
    }

    @Override
    public T getExecutionContext() {
        return executionContext;
    }

    public File getFile() {
        return file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Reset so that a retried upload digests only the bytes of the new stream, not leftovers
        // of an earlier attempt.
        digest.reset();
        InputStream fis;
        // The unframed constructor is only for the whole file (offset 0 and no size).
        if (offset > 0 || size > 0) {
            fis = new FramedInputStream(Files.newInputStream(file.toPath()), offset, size);
        } else {
            fis = new FramedInputStream(Files.newInputStream(file.toPath()));
        }
        return new DigestInputStream(fis, digest);
    }

    /**
     * MessageDigest.digest also resets the digest, so a second call without another full read
     * returns the digest of empty input.
     */
    public byte[] digestBytes() {
        return digest.digest();
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public long getLength() {
        // Any size of zero or less reports the length from the offset to the end of the file, e.g.
        // size 0 and offset 100 with a 500-byte file gives 400.
        return size > 0 ? size : file.length() - offset;
    }

    @Override
    public boolean retrySupported() {
        // Retries can be offered because getInputStream opens the file afresh each time.
        return true;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A new wrapper is created around each stream given, so every call writes to its own
        // stream.
        rateLimitedOutputStream = new RateLimitedOutputStream(out);
        try {
            super.writeTo(rateLimitedOutputStream);
        } catch (IOException e) {
            // Only a context that implements ExceptionTracker gets the failure recorded; the
            // exception is rethrown either way.
            if (executionContext instanceof ExceptionTracker) {
                ExceptionTracker tracker = (ExceptionTracker) executionContext;
                tracker.addException(e);
            }
            throw e;
        }
    }

    /**
     * A null builder is replaced by a new one, and nothing is appended before the first writeTo
     * call has created the wrapper.
     */
    public StringBuilder appendDebugInfo(StringBuilder s) {
        if (null == s) {
            s = new StringBuilder();
        }
        if (null != rateLimitedOutputStream) {
            rateLimitedOutputStream.appendDebugInfo(s);
        }
        return s;
    }

    public ThroughputMonitor getThroughputMonitor() {
        return throughputMonitor;
    }

    public ChecksummedFramedFileContent<T> withThroughputMonitor(ThroughputMonitor throughputMonitor) {
        this.throughputMonitor = throughputMonitor;
        return this;
    }

    public ChecksummedFramedFileContent<T> withCloseInputStream(boolean closeInputStream) {
        super.setCloseInputStream(closeInputStream);
        return this;
    }

    public ChecksummedFramedFileContent<T> withExecutionContext(T executionContext) {
        this.executionContext = executionContext;
        return this;
    }

    public ChecksummedFramedFileContent<T> withType(String type) {
        super.setType(type);
        return this;
    }
}
