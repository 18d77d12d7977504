// Stand-in for the maker's EPUB toolkit (com.apple.itunes.epubtoolkit), which cannot be had: only
// the members the transporter calls.
package com.apple.itunes.epubtoolkit;

/**
 * The file is not an EPUB that can be repaired (not a zip, no container, no package document).
 */
public class EPUBException extends Exception {
    private static final long serialVersionUID = 1L;

    public EPUBException(String message) {
        super(message);
    }

    public EPUBException(String message, Throwable cause) {
        super(message, cause);
    }
}
