/*
 * Unchecked exception carrying a message and an optional cause.
 */
package com.apple.transporter.core.api;

public class UnrecoverableOperationException extends RuntimeException {

    private static final long serialVersionUID = 2382997189988113594L;

    public UnrecoverableOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message-only form passes a null cause.
     */
    public UnrecoverableOperationException(String message) {
        this(message, null);
    }
}
