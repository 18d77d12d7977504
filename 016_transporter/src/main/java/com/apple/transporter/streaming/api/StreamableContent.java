package com.apple.transporter.streaming.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * An interface that represents content that is streamed.
 */
public interface StreamableContent
{
    /**
     * Gets the algorithm used to checksum the content over the wire. 
     */
    String getChecksumAlgorithm();

    /**
     * Gets the checksum value.
     * <p>
     * The actual checksum for this content. 
     */
    String getChecksumValue();

    /**
     * Gets the content-encoding to use in the HTTP header.
     */
    String getContentEncoding();

    /**
     * Gets the content-length to use in the HTTP header.
     */
    Long getContentLength();

    /**
     * Gets the content-transfer-encoding to use in the HTTP header.
     */
    String getContentTransferEncoding();

    /**
     * Gets the content-type for the content.
     */
    String getContentType();

    /**
     * Gets the file name, if any, of the content.
     */
    String getFileName();

    /**
     * Gets the file path, if any, of the content; its header key is FILE_PATH.
     */
    String getFilePath();
    
    /**
     * Gets an input stream for this content.
     * <p>
     * If this method returns {@code null}, then content cannot be retrieved from this source.
     * <p>
     * If this method throws an {@link IOException}, then not all of the content may have been
     * retrieved from the source.
     * 
     * @throws IOException
     */
    InputStream getInputStream() throws IOException;

    /**
     * Gets the uncompressed content length.
     * 
     * @return The uncompressed content length.
     */
    Long getUncompressedContentLength();

    /** get max file size */
    Long getMaximumFileSize();

    /**
     * Gets a JSON representation of this content.
     * 
     * @return A JSON string representation of all the properties of this instance.
     */
    String toJSONString();

    /**
     * Writes a JSON representation of this content to a writer.
     * <p>
     * All the properties of this instance will be used to write the JSON representation.
     * 
     * @param writer
     * @throws IOException
     */
    void writeJSONString(Writer writer) throws IOException;
}
