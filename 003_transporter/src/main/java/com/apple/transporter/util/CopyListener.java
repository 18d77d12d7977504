/*
 * Callback interface with one method that receives a count of bytes copied, as a long.
 */
package com.apple.transporter.util;

public interface CopyListener {
	public void numberOfBytesCopied(final long numberOfBytes);
}
