/*
 * Describes one file on disk that is ready to stream, with the metadata the transfer needs: the
 * checksum algorithm and hex value, the content and transfer encodings, the content type, a size
 * cap and the uncompressed length. The metadata fields are plain mutable values set through
 * setters. Length, name, path and the input stream are read live from the wrapped File, so setFile
 * must be called first. StreamingUtil.streamingInfoMap builds the JSON output from the getters,
 * and equals and hashCode both cover all eight fields.
 */
package com.apple.transporter.core.streaming;

import com.apple.transporter.streaming.api.StreamableContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

/**
 * StreamableFile is a simple implementation of {@link StreamableContent}.
 */
public class StreamableFile implements StreamableContent, JSONAware, JSONStreamAware {
    // The file to be sent.
    private File file;

    // The algorithm used to calculate the checksum.
    private String checksumAlgorithm;

    // The checksum (hex string).
    private String checksumValue;

    // The content encoding. e.g., gzip
    private String contentEncoding;

    // The content transfer encoding: Tells how the encoded payload is binary encoded. e.g., binary or base64
    private String contentTransferEncoding;

    // The content-type: <MIME-Type>; e.g., application/xml; charset=UTF-8
    private String contentType;

    /**
     * Maximum acceptable size of the file.
     */
    private Long maximumFileSize;

    /**
     * The content length of the uncompressed InputStream.
     */
    private Long uncompressedContentLength;

    /**
     * Default constructor
     */
    public StreamableFile() {
        // No-op
    }

    /**
     * The file backs getContentLength, getFilePath, getFileName, getInputStream, toString and both
     * JSON methods. Each of them dereferences it, so they throw NullPointerException until this is
     * called.
     */
    public void setFile(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    public void setChecksumAlgorithm(String checksumAlgorithm) {
        this.checksumAlgorithm = checksumAlgorithm;
    }

    @Override
    public String getChecksumAlgorithm() {
        return checksumAlgorithm;
    }

    public void setChecksumValue(String checksumValue) {
        this.checksumValue = checksumValue;
    }

    @Override
    public String getChecksumValue() {
        return checksumValue;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    @Override
    public String getContentEncoding() {
        return contentEncoding;
    }

    @Override
    public Long getContentLength() {
        // Read from disk on every call, so it follows the file as it is now rather than as it was
        // when set; File.length gives 0 for a missing file.
        return file.length();
    }

    public void setContentTransferEncoding(String contentTransferEncoding) {
        this.contentTransferEncoding = contentTransferEncoding;
    }

    @Override
    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getFilePath() {
        // This is the local absolute path; the JSON form reports a server-side path built from the
        // file name instead.
        return file.getAbsolutePath();
    }

    @Override
    public String getFileName() {
        return file.getName();
    }

    public InputStream getInputStream() throws IOException {
        // Opens a new stream on each call; the caller owns it and must close it.
        return new FileInputStream(file);
    }

    /**
     * Sets the {@link #uncompressedContentLength}
     *
     * @param uncompressedContentLength
     */
    public void setUncompressedContentLength(long uncompressedContentLength) {
        // Until this is called the getter returns null, and streamingInfoMap then leaves the
        // uncompressed length out.
        this.uncompressedContentLength = uncompressedContentLength;
    }

    @Override
    public Long getMaximumFileSize() {
        // Null unless setMaximumFileSize was called; StreamingUtil's factory sets 100,000,000
        // bytes.
        return maximumFileSize;
    }

    public void setMaximumFileSize(long maximumFileSize) {
        this.maximumFileSize = maximumFileSize;
    }

    /**
     * Gets the content length of the uncompressed InputStream.
     */
    @Override
    public Long getUncompressedContentLength() {
        return uncompressedContentLength;
    }

    @Override
    public String toJSONString() {
        // Only non-null metadata, plus the file name and server path, go into the object. A file
        // name with leading or trailing spaces makes the server-path step throw
        // IllegalArgumentException.
        return JSONObject.toJSONString(StreamingUtil.streamingInfoMap(this));
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(StreamingUtil.streamingInfoMap(this), out);
    }

    @Override
    public int hashCode() {
        // Both seeds are odd, as HashCodeBuilder requires, and the fields match equals one for
        // one, so equal objects get the same hash.
        return new HashCodeBuilder(37, 29).append(file)
            .append(checksumAlgorithm)
            .append(checksumValue)
            .append(contentEncoding)
            .append(contentTransferEncoding)
            .append(contentType)
            .append(maximumFileSize)
            .append(uncompressedContentLength)
            .toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        if (!(obj instanceof StreamableFile)) {
            return false;
        }
        final StreamableFile other = (StreamableFile) obj;
        // Objects.equals treats two nulls as equal; File equality compares pathnames, not file
        // contents.
        if (!Objects.equals(this.file, other.file)) {
            return false;
        }
        if (!Objects.equals(this.checksumAlgorithm, other.checksumAlgorithm)) {
            return false;
        }
        if (!Objects.equals(this.checksumValue, other.checksumValue)) {
            return false;
        }
        if (!Objects.equals(this.contentEncoding, other.contentEncoding)) {
            return false;
        }
        if (!Objects.equals(this.contentTransferEncoding, other.contentTransferEncoding)) {
            return false;
        }
        if (!Objects.equals(this.contentType, other.contentType)) {
            return false;
        }
        if (!Objects.equals(this.maximumFileSize, other.maximumFileSize)) {
            return false;
        }
        if (!Objects.equals(this.uncompressedContentLength, other.uncompressedContentLength)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Example output: file: a.xml, content-length: 120, content-type: application/xml, MD5:
        // 9e10. The length is read from disk when this runs.
        sb.append("file: ").append(getFileName()).append(", ");
        sb.append("content-length: ").append(getContentLength()).append(", ");
        sb.append("content-type: ").append(getContentType()).append(", ");
        sb.append(getChecksumAlgorithm()).append(": ").append(getChecksumValue());
        return sb.toString();
    }

}
