package com.apple.transporter.streaming.api;

/**
 * 
 * A shared set of keys into specific key/value data elements, like an HTTP 
 * request's header values.
 *  
 *     Content-Encoding: content encoding
 *     Content-Type: mime type
 *     Content-Length: byte length
 *     X-Checksum: checksum value
 *     X-Checksum-Algorithm: checksum algorithm
 *     
 */

public enum StreamableContentKey
{
    /**
     * Header names are matched case-insensitively by toKey, so their spelling here affects only
     * output.
     */
    CHECKSUM_ALGORITHM("x-checksum-algorithm"),
    /**
     * CHECKSUM_MD5 and CHECKSUM_VALUE are distinct headers, and both may appear on one request.
     */
    CHECKSUM_MD5("x-checksum-md5"),
    CHECKSUM_VALUE("x-checksum"), 
    CONTENT_ENCODING("Content-Encoding"), 
    CONTENT_LENGTH("Content-Length"),
    CONTENT_TRANSFER_ENCODING("Content-Transfer-Encoding"),
    CONTENT_TYPE("Content-Type"),
    FILE_NAME("x-file-name"),
    FILE_PATH("x-file-path"),
    TIMING_INFO_FILE("x-timing-info-file"),
    UNCOMPRESSED_CONTENT_LENGTH("x-uncompressed-content-length");

    /**
     * Package-private so toKey can compare against it directly; toString returns this same header
     * name.
     */
    final String httpHeaderKey;
    
    StreamableContentKey(String httpHeaderKey)
	{
		this.httpHeaderKey = httpHeaderKey;
	}
    
    /**
     * Returns the HTTP header name rather than the constant name, so string concatenation produces
     * wire keys.
     */
    public String toString() {
    	return httpHeaderKey;
    }

    /**
     * Returns the matching StreamableContentKey for the given value or null if one could not be determined.
     */
    public static StreamableContentKey toKey(String key)
	{
    	// A null key yields null instead of throwing, matching the no-match result.
    	if (null == key){
    		return null;
    	}
    	StreamableContentKey[] keyValues = StreamableContentKey.values();
    	// Linear scan over the constants; with duplicate header names, the first declared would
    	// win.
    	for(StreamableContentKey k : keyValues){
    		if (k.httpHeaderKey.equalsIgnoreCase(key)){
    			return k;
    		}
     	}    			
		return null;
	}
}
