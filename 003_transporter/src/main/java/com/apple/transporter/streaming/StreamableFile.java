/*
 * Describes a local file for streaming. Checksum, encodings, content type and size values are set
 * from outside, while name, absolute path, length and input stream are read from the File itself.
 * JSON output goes through StreamingUtil.streamingInfoMap, so it carries the server-side path
 * rather than the local one.
 */
package com.apple.transporter.streaming;

import com.apple.transporter.streaming.api.StreamableContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

public class StreamableFile
    implements StreamableContent, JSONAware, JSONStreamAware
{
    /**
     * Must be set before the length, name, path, stream or JSON methods are called, since each
     * reads it directly.
     */
    private File file;
    private String checksumAlgorithm;
    private String checksumValue;
    private String contentEncoding;
    private String contentTransferEncoding;
    private String contentType;
    /**
     * Boxed so an unset value stays null and is left out of the JSON map; the setter takes a
     * primitive long, so once set it can no longer be null.
     */
    private Long uncompressedContentLength;
    private Long maximumFileSize;

    public void setFile(File file)
    {
        this.file = file;
    }

    public void setChecksumAlgorithm(String checksumAlgorithm)
    {
        this.checksumAlgorithm = checksumAlgorithm;
    }

    @Override
    public String getChecksumAlgorithm()
    {
        return checksumAlgorithm;
    }

    public void setChecksumValue(String checksumValue)
    {
        this.checksumValue = checksumValue;
    }

    @Override
    public String getChecksumValue()
    {
        return checksumValue;
    }

    public void setContentEncoding(String contentEncoding)
    {
        this.contentEncoding = contentEncoding;
    }

    @Override
    public String getContentEncoding()
    {
        return contentEncoding;
    }

    /**
     * Reads the size from the file system on every call; File.length returns 0 when the file does
     * not exist.
     */
    @Override
    public Long getContentLength()
    {
        return file.length();
    }

    public void setContentTransferEncoding(String contentTransferEncoding)
    {
        this.contentTransferEncoding = contentTransferEncoding;
    }

    @Override
    public String getContentTransferEncoding()
    {
        return contentTransferEncoding;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    @Override
    public String getContentType()
    {
        return contentType;
    }

    @Override
    public String getFilePath()
    {
        return file.getAbsolutePath();
    }

    @Override
    public String getFileName()
    {
        return file.getName();
    }

    /**
     * Opens a new stream on each call; the caller owns it and must close it.
     */
    @Override
    public InputStream getInputStream()
        throws IOException
    {
        return new FileInputStream(file);
    }

    public void setUncompressedContentLength(long uncompressedContentLength)
    {
        this.uncompressedContentLength = uncompressedContentLength;
    }

    /**
     * Not part of the streaming info map, so it never appears in the JSON output.
     */
    @Override
    public Long getMaximumFileSize()
    {
        return maximumFileSize;
    }

    public void setMaximumFileSize(long maximumFileSize)
    {
        this.maximumFileSize = maximumFileSize;
    }

    @Override
    public Long getUncompressedContentLength()
    {
        return uncompressedContentLength;
    }

    /*
     * (non-Javadoc)
     * @see org.json.simple.JSONAware#toJSONString()
     */
    @Override
    public String toJSONString()
    {
        // Builds the map again on each call, so later setter calls are reflected; its FILE_PATH
        // entry is the server location, not getFilePath.
        return JSONObject.toJSONString(StreamingUtil.streamingInfoMap(this));
    }

    /*
     * (non-Javadoc)
     * @see org.json.simple.JSONStreamAware#writeJSONString(java.io.Writer)
     */
    @Override
    public void writeJSONString(Writer out)
        throws IOException
    {
        // Streams the same map that toJSONString returns as text directly to the writer.
        JSONObject.writeJSONString(StreamingUtil.streamingInfoMap(this), out);
    }
}
