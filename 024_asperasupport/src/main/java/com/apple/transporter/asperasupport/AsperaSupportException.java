/*
 * Unchecked exception for Aspera support failures, carrying a message and optionally the
 * underlying cause.
 */
package com.apple.transporter.asperasupport;

public class AsperaSupportException extends RuntimeException {
    public AsperaSupportException(String message) {
        super(message);
    }

    public AsperaSupportException(String message, Throwable cause) {
        super(message, cause);
    }
}
