/*
 * Callback that is handed a number of bytes copied.
 */
package com.apple.transporter.core.api;

public interface CopyListener {

    void numberOfBytesCopied(long numberOfBytes);
}
