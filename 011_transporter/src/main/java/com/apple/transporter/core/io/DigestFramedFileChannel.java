package com.apple.transporter.core.io;

import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.annotation.Nonnull;

/**
 * Adds message digest support to the ability to
 * read a part of a file.
 */
public class DigestFramedFileChannel {

    /**
     * Composed internally of a FramedFileChannel.
     */
    private final FramedFileChannel framedFileChannel;

    /**
     * Create a DigestFramedFileChannel from a FramedFileChannel.
     * @param framedFileChannel FramedFileChannel.
     */
    public DigestFramedFileChannel(@Nonnull FramedFileChannel framedFileChannel) {
        this.framedFileChannel = ParamCheck.requireNonNull(framedFileChannel, "framedFileChannel");
    }

    /**
     * Read a FilePart and update the message digest.
     * @param byteBuffer ByteBuffer
     * @param digest MessageDigest
     * @return int
     * @throws IOException IO Errors
     */
    public int read(@Nonnull ByteBuffer byteBuffer, @Nonnull MessageDigest digest) throws IOException {
        // The framed channel returns EOF (-1) for both end of file and an empty read, so only
        // positive counts are digested.
        final int bytesRead = framedFileChannel.read(byteBuffer);
        if (bytesRead > 0) {
            // Flip switches the buffer from filling to draining so the digest sees exactly the
            // bytes just read; afterwards the buffer is drained, and the caller must clear or
            // compact before reading again.
            byteBuffer.flip();
            digest.update(byteBuffer);
        }
        return bytesRead;
    }

}
