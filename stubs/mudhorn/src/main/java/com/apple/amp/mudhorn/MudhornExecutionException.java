// Stand-in for the maker's mudhorn media describer library (com.apple.amp.mudhorn), which cannot be
// had: only the members the transporter calls.
package com.apple.amp.mudhorn;

/**
 * A mudhorn describer could not run on a file; callers fall back to the legacy describers.
 */
public class MudhornExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public MudhornExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
