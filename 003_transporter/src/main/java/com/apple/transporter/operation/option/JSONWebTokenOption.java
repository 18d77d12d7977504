/*
 * Declares the JSON web token option and, when a token is present, rejects any other credential or
 * provider option given alongside it. Every presence check goes through system properties via the
 * static helpers of the other option classes. clearJWT removes the token property, so jwt()
 * returns null afterwards.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

import org.apache.commons.cli.CommandLine;

/**
 * The JSON web token option
 */
public class JSONWebTokenOption extends AuthenticationOption implements Validatable {
    private static final long serialVersionUID = -2016206310476198046L;

    public static final String NAME = OptionName.JSONWebToken.getPropertyKey();

    public JSONWebTokenOption() throws IllegalArgumentException {
        super(NAME, true, "The -" + NAME + " option specifies a JSON web token. You cannot use the -jwt option with the apiKey, apiKeyType, and apiIssuer options.");
        // The value may be omitted on the command line.
        this.setOptionalArg(true);
    }


    public static void clearJWT() { System.clearProperty(NAME); }

    public static boolean jwtWasGiven() {
        return optValue().isPresent();
    }
    public static String jwt() {
        return System.getProperty(NAME);
    }
    public static Optional<String> optValue() {
        return SysProps.getString(NAME);
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {

        // Checks run in a fixed order and the first conflict wins: with -u and -apiKey both given,
        // the -apiKey message is reported. Issuer and key are tested together first so that one
        // message can name both.
        if (jwtWasGiven()) {
            final boolean hasIssuer = APIIssuerOption.apiIssuerWasGiven();
            final boolean hasKey = APIKeyOption.apiKeyWasGiven();
            if (hasIssuer && hasKey) {
                throw new OptionValidationException("The -"+NAME+" option must not include the -apiIssuer and -apiKey options.");
            }
            else if (hasIssuer) {
                throw new OptionValidationException("The -"+NAME+" option must not include the -apiIssuer option.");
            }
            else if (hasKey) {
                throw new OptionValidationException("The -"+NAME+" option must not include the -apiKey option.");
            }

            if (UsernameOption.usernameWasGiven()) {
                throw new OptionValidationException("The -"+NAME+" option must not include the -u option.");
            }

            if (AscProviderNameOption.wasAscProviderNameGiven()) {
                throw new OptionValidationException("The -"+NAME+" option must not include the -asc_provider option.");
            }

            if (ItcProviderNameOption.wasItcProviderNameGiven()) {
                throw new OptionValidationException("The -"+NAME+" option must not include the -"+ItcProviderNameOption.NAME+" option.");
            }

            if (ProviderNameOption.wasProviderNameGiven()) {
                throw new OptionValidationException("The -"+NAME+" option must not include the -s or -provider option.");
            }
        }
    }
}
