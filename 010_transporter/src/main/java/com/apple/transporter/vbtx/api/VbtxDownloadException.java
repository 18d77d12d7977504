/*
 * Checked exception for a failed download, carrying a message and an optional cause.
 */
package com.apple.transporter.vbtx.api;

public class VbtxDownloadException extends Exception {
    public VbtxDownloadException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
