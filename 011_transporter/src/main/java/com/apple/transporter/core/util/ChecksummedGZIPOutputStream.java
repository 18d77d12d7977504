/*
 * Each written byte is counted, added to an MD5 digest and gzipped into an in-memory buffer, so
 * the digest covers the uncompressed data. getBase64EncodedGZIPBytes flushes and closes the gzip
 * stream, which completes the gzip data, and then Base64-encodes the whole buffer.
 */
package com.apple.transporter.core.util;

import com.apple.transporter.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Gzips all written data into an in-memory buffer while computing an MD5 hash of the uncompressed bytes.
 *
 */
public class ChecksummedGZIPOutputStream extends OutputStream {

    private final MessageDigest md5;
    private final GZIPOutputStream gzipStream;
    private final ByteArrayOutputStream byteStream;
    /**
     * Counts uncompressed bytes for the size log line only.
     */
    private int uncompressedCount = 0;

    public ChecksummedGZIPOutputStream() throws NoSuchAlgorithmException, IOException {
        md5 = MessageDigest.getInstance("MD5");
        byteStream = new ByteArrayOutputStream();
        gzipStream = new GZIPOutputStream(byteStream);
    }

    /**
     * MessageDigest.digest() resets the digest, so a second call returns the hash of empty input
     * rather than of the written data.
     */
    public byte[] getMD5() {
        return md5.digest();
    }

    public byte[] getBase64EncodedGZIPBytes() throws IOException {
        flush();
        close();
        Logger.extreme("Deflated "+uncompressedCount+" bytes to "+byteStream.size());
        return Base64.encodeBase64(byteStream.toByteArray());
    }

    public void write(int b) throws IOException {
        // Only the low 8 bits of b are written, as OutputStream.write(int) specifies.
        md5.update((byte)(b & 0xFF));
        gzipStream.write(b);
        ++uncompressedCount;
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        md5.update(b,off,len);
        gzipStream.write(b,off,len);
        uncompressedCount += len;
    }


    public void flush() throws IOException {
        gzipStream.flush();
        byteStream.flush();
    }

    @Override
    public void close() throws IOException {
        gzipStream.close();
        byteStream.close();
    }
}
