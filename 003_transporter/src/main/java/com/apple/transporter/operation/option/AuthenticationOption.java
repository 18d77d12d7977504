/*
 * Abstract base for authentication options that adds one process-wide flag, shared by all
 * subclasses, recording whether authentication is required; required() sets the flag and
 * authenticationIsRequired() reads it.
 */
package com.apple.transporter.operation.option;

public abstract class AuthenticationOption extends BaseOption {

    private static final long serialVersionUID = -4970614059048519797L;

    /**
     * volatile, so a value set on one thread is visible to reads on other threads.
     */
    private static volatile boolean required;

    public AuthenticationOption(String opt, boolean hasArg, String description) throws IllegalArgumentException {
        super(opt, hasArg, description);
    }

    public static void required(boolean required) {
        AuthenticationOption.required = required;
    }

    public static boolean authenticationIsRequired() {
        return AuthenticationOption.required ? true : false;
    }
}
