// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.fileformat.exceptions;

/**
 * No describer exists for the file's container type.
 */
public class DescriberNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public DescriberNotFoundException(String message) {
        super(message);
    }
}
