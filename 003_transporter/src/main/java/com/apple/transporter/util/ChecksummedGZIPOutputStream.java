/*
 * Compresses written bytes with GZIP into an in-memory buffer while computing an MD5 digest of the
 * uncompressed input. Each write updates the digest and the compressor and adds to a byte count.
 * getBase64EncodedGZIPBytes closes the stream and returns the compressed buffer in Base64, so
 * writes must come before it.
 */
package com.apple.transporter.util;

import com.apple.transporter.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

public class ChecksummedGZIPOutputStream extends OutputStream {
    private final MessageDigest md5;
    private final GZIPOutputStream gzipStream;
    private final ByteArrayOutputStream byteStream;
    /**
     * Counts uncompressed bytes for the log line only.
     */
    private int uncompressedCount = 0;

    public ChecksummedGZIPOutputStream() throws NoSuchAlgorithmException, IOException {
        this.md5 = MessageDigest.getInstance("MD5");
        this.byteStream = new ByteArrayOutputStream();
        this.gzipStream = new GZIPOutputStream(this.byteStream);
    }

    public byte[] getMD5() {
        // digest() resets the MessageDigest, so a second call covers only bytes written after the
        // first.
        return this.md5.digest();
    }

    public byte[] getBase64EncodedGZIPBytes() throws IOException {
        this.flush();
        // Closing writes the GZIP trailer into the buffer; without it the returned bytes would not
        // be a complete GZIP stream.
        this.close();

        Logger.extreme("Deflated " + this.uncompressedCount + " bytes to " + this.byteStream.size());

        return Base64.encodeBase64(this.byteStream.toByteArray());
    }

    public void write(int b) throws IOException {
        // Keeps the low eight bits, as the single-byte write contract requires, so the digest sees
        // the same byte the compressor gets.
        this.md5.update((byte)(b & 255));
        this.gzipStream.write(b);
        ++this.uncompressedCount;
    }

    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        this.md5.update(b, off, len);
        this.gzipStream.write(b, off, len);
        this.uncompressedCount += len;
    }

    public void flush() throws IOException {
        this.gzipStream.flush();
        this.byteStream.flush();
    }

    public void close() throws IOException {
        this.gzipStream.close();
        this.byteStream.close();
    }
}
