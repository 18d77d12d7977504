// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.fileformat.exceptions;

/**
 * A describer failed to describe a file; the cause tells why.
 */
public class DescriptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public DescriptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DescriptionException(String message) {
        super(message);
    }

    public DescriptionException(Throwable cause) {
        super(cause);
    }
}
