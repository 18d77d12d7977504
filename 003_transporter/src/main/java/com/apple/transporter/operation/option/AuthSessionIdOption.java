/*
 * Defines the session id option for session-based authentication, whose argument may be omitted,
 * and pairs it with the shared secret option. validate() fails when a non-blank session id is
 * present without a non-blank shared secret. Both values are read from system properties named by
 * the options.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.api.OptionName;

import org.apache.commons.cli.CommandLine;

public class AuthSessionIdOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = -6801184866062674919L;

    public static final String NAME = OptionName.AuthSessionId.getPropertyKey();

    public AuthSessionIdOption() {
        super(NAME, true, "The -" + NAME + " option specifies your session id for session based authentication.");
        setOptionalArg(true);
    }

    public static boolean sessionIdWasGiven() {
        String sessionId = sessionId();
        // Null, empty or whitespace-only values count as not given, e.g. "  " gives false.
        return null != sessionId && sessionId.trim().length() > 0;
    }

    public static String sessionId() {
        String sessionId = System.getProperty(NAME);
        return sessionId;
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        if (sessionIdWasGiven() && !AuthSharedSecretOption.sharedSecretWasGiven()) {
            throw new OptionValidationException("The session id option must also have the shared secret specified.");
        }
    }
}
