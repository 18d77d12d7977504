package com.apple.transporter.core.digest;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

/**
 * Digests everything read, as a whole and in parts of partSize bytes; the parts are rolled into
 * the context's composite checksum at the end of the stream or on close. A part size of zero or
 * less digests the whole only.
 */
public class ParallelDigestInputStream extends FilterInputStream {
    private final MessageDigest messageDigest;
    private final MessageDigest partDigest;
    private final long partSize;
    private final ParallelDigestContext context;
    private long partBytes = 0;
    private long totalBytes = 0;
    private long partNumber = 1;
    private boolean finished = false;

    public ParallelDigestInputStream(InputStream in, String algorithm, long partSize) throws IOException {
        super(in);
        try {
            this.messageDigest = MessageDigest.getInstance(algorithm);
            // The part digest and the context exist only when partSize is above zero. Otherwise
            // only the whole is digested.
            this.partDigest = partSize > 0 ? MessageDigest.getInstance(algorithm) : null;
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("Unknown digest algorithm: " + algorithm, ex);
        }
        this.partSize = partSize;
        this.context = partSize > 0 ? new ParallelDigestContext(algorithm, partSize) : null;
    }

    public MessageDigest getMessageDigest() {
        return messageDigest;
    }

    public Optional<ParallelDigestContext> getParallelDigestContext() {
        return Optional.ofNullable(context);
    }

    private void update(byte[] b, int off, int len) {
        messageDigest.update(b, off, len);
        totalBytes += len;
        if (null == context) {
            return;
        }
        while (len > 0) {
            // A chunk never crosses a part boundary. With partSize 10, partBytes 7 and a 5-byte
            // read, 3 bytes close part 1 and 2 bytes start part 2. The int cast holds because the
            // chunk is at most len.
            int chunk = (int) Math.min(len, partSize - partBytes);
            partDigest.update(b, off, chunk);
            partBytes += chunk;
            off += chunk;
            len -= chunk;
            if (partBytes == partSize) {
                endPart();
            }
        }
    }

    private void endPart() {
        // Every earlier part is full, so part 3 of 10-byte parts starts at offset 20.
        long offset = (partNumber - 1) * partSize;
        // digest() also resets partDigest for the next part. Part entries carry a part count of 0.
        context.addPart(new ParallelDigestPartInfo(partNumber, offset, partBytes, partDigest.getAlgorithm(), partDigest.digest(), 0));
        partNumber++;
        partBytes = 0;
    }

    /**
     * A trailing partial part is added, and an empty stream counts as one empty part of size 0.
     */
    private void finish() throws IOException {
        // This runs once. Later end-of-stream reads and close do nothing.
        if (finished || null == context) {
            finished = true;
            return;
        }
        finished = true;
        // A stream that ends exactly on a part boundary adds no empty trailing part.
        if (partBytes > 0 || totalBytes == 0) {
            endPart();
        }
        // 25 bytes in 10-byte parts gives parts of 10, 10 and 5 and the text "hex-3-10". 4 bytes
        // gives "hex-1-4", and 0 bytes gives "hex-1-0".
        try {
            // The composite names its largest part: a file smaller than a part is one part of its own size.
            context.finish(Math.min(partSize, totalBytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            // The parts are finished only at end of stream. A caller that stops reading early must
            // close the stream to get the checksum.
            finish();
        } else {
            update(new byte[] { (byte) b }, 0, 1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = in.read(b, off, len);
        if (count == -1) {
            finish();
        } else if (count > 0) {
            update(b, off, count);
        }
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes are read through this stream so they are still digested. Skipping the
        // underlying stream would leave them out of the checksum.
        byte[] buffer = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            int count = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (count < 0) {
                break;
            }
            skipped += count;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // Mark and reset would feed replayed bytes into the digests a second time.
        return false;
    }

    @Override
    public void close() throws IOException {
        try {
            // The underlying stream is closed even when finishing throws.
            finish();
        } finally {
            super.close();
        }
    }
}
