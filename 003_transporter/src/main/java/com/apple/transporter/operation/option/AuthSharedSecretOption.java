/*
 * Defines the shared secret option, the counterpart of the session id option. Its validate() fails
 * when a non-blank secret is present without a session id, so together the two checks require both
 * values or neither.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.api.OptionName;

import org.apache.commons.cli.CommandLine;

public class AuthSharedSecretOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = 6438401673049916213L;

    public static final String NAME = OptionName.AuthSharedSecret.getPropertyKey();

    public AuthSharedSecretOption() {
        super(NAME, true, "The -" + NAME + " option specifies your shared secret for session based authentication.");
        setOptionalArg(true);
    }

    public static boolean sharedSecretWasGiven() {
        String sharedSecret = sharedSecret();
        // Trimming means a whitespace-only secret counts as absent, so it neither satisfies nor
        // triggers the pairing check.
        return null != sharedSecret && sharedSecret.trim().length() > 0;
    }

    public static String sharedSecret() {
        String sharedsecret = System.getProperty(NAME);
        return sharedsecret;
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        if (sharedSecretWasGiven() && !AuthSessionIdOption.sessionIdWasGiven()) {
            throw new OptionValidationException("The shared secret option must also have the sessionid specified.");
        }
    }
}
