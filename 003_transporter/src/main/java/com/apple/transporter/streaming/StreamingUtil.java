/*
 * Helpers that turn StreamableContent into a server-side file location and into a flat map of its
 * streaming metadata keyed by StreamableContentKey names. StreamableFile serializes that map as
 * its JSON form.
 */
package com.apple.transporter.streaming;

import com.apple.transporter.streaming.api.StreamableContent;
import com.apple.transporter.streaming.api.StreamableContentKey;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Utility methods.
 */
public class StreamingUtil
{
    
    private StreamingUtil()
    {
        // utility class
    }
    
    public static File getServerFile(@Nonnull StreamableContent streamableContent)
    {
        // File does not expand environment variables, so the resulting path begins with the
        // literal text "$MZCD_STREAMING_ROOT".
        File serverRoot = new File("$MZCD_STREAMING_ROOT");
        return new File(serverRoot, streamableContent.getFileName());
    }
    
    public static Map<String, Object> streamingInfoMap(@Nonnull StreamableContent streamableContent)
    {
        // Optional values are added only when non-null, so a missing key means unset; file name
        // and path are always put in.
        Map<String, Object> result = new HashMap<String, Object>();
        String tmp = streamableContent.getChecksumAlgorithm();
        if (null != tmp)
        {
            result.put(StreamableContentKey.CHECKSUM_ALGORITHM.name(), tmp);
        }
        tmp = streamableContent.getChecksumValue();
        if (null != tmp)
        {
            result.put(StreamableContentKey.CHECKSUM_VALUE.name(), tmp);
        }
        tmp = streamableContent.getContentEncoding();
        if (null != tmp)
        {
            result.put(StreamableContentKey.CONTENT_ENCODING.name(), tmp);
        }
        Long lval = streamableContent.getContentLength();
        if (null != lval)
        {
            result.put(StreamableContentKey.CONTENT_LENGTH.name(), lval);
        }
        tmp = streamableContent.getContentTransferEncoding();
        if (null != tmp)
        {
            result.put(StreamableContentKey.CONTENT_TRANSFER_ENCODING.name(), tmp);
        }
        tmp = streamableContent.getContentType();
        if (null != tmp)
        {
            result.put(StreamableContentKey.CONTENT_TYPE.name(), tmp);
        }
        result.put(StreamableContentKey.FILE_NAME.name(), streamableContent.getFileName());
        // Built from the file name under the server root, not from the content's own getFilePath.
        // For example, name "a.mov" gives "$MZCD_STREAMING_ROOT/a.mov" where "/" is the separator.
        result.put(StreamableContentKey.FILE_PATH.name(), getServerFile(streamableContent).getPath());
        lval = streamableContent.getUncompressedContentLength();
        if (null != lval)
        {
            result.put(StreamableContentKey.UNCOMPRESSED_CONTENT_LENGTH.name(), lval);
        }
        return result;
    }
}
