package com.apple.transporter.streaming.api;

/**
 * Keys used on a streaming web service transfer request.
 */

public enum StreamingWebServiceKey
{
    /**
     * The key string, not the constant name, is what appears on the request.
     */
    STREAMING_INFO_LIST("StreamingInfoList"),
    /**
     * toKey matches case-insensitively, so "$streamable_item$" also resolves to this constant.
     */
    PRIVATE_STREAMABLE_ITEM("$STREAMABLE_ITEM$");

    private final String key;

    StreamingWebServiceKey(String key)
	{
		this.key = key;
	}
    
    public String getKey(){
    	return key;
    }
    
    public String toString() {
    	return key;
    }
    
    /**
     * Returns the matching StreamingWebServiceKey for the given value or null if one could not be determined.
     */
    public static StreamingWebServiceKey toKey(String key)
	{
    	// A null key gives null, the same result as an unknown key.
    	if (null == key){
    		return null;
    	}
    	StreamingWebServiceKey[] keyValues = StreamingWebServiceKey.values();
    	for(StreamingWebServiceKey k : keyValues){
    		if (k.key.equalsIgnoreCase(key)){
    			return k;
    		}
     	}    			
		return null;
	}
}
