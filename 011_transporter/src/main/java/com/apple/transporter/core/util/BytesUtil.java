package com.apple.transporter.core.util;

/**
 * Byte array helpers; all members are static.
 */
public class BytesUtil {

	/**
	 * Throws so that even reflective instantiation fails.
	 */
	private BytesUtil() { throw new UnsupportedOperationException("BytesUtil for static use only"); }
	
	// searches for an array within another array and returns the start index if found, -1 if not found
    public static int arrayContains(final byte[] arrayToSearch, final byte[] searchFor) {

        // degenerate cases
        if (arrayToSearch.length < searchFor.length) return -1;

        // brute force check each index into the test array
        outer:
        for (int i = 0, max = arrayToSearch.length - searchFor.length + 1; i < max; i++) {
            // compare against search array
            for (int j = 0; j < searchFor.length; ++j) {
                // Inner index stays within bounds because the outer loop stops at length minus
                // search length; an empty search array matches at index 0.
                if (arrayToSearch[i+j] != searchFor[j]) {
                    // doesn't match at this index
                    continue outer;
                }
            }
            // if get here, have a match with this array
            return i;
        }
        // didn't match
        return -1;
    }
    
}
