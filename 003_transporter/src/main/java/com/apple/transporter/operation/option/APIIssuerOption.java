package com.apple.transporter.operation.option;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

import org.apache.commons.cli.CommandLine;

/**
 * Issuer id for API key authentication. When it is on the command line, it is checked together
 * with -apiKey, which it requires.
 */
public class APIIssuerOption extends BaseOption implements Validatable, APIKeyOptionValidation {

    private static final long serialVersionUID = -5156883680544145076L;

    public static final String NAME = OptionName.APIIssuer.getPropertyKey();

    public APIIssuerOption() throws IllegalArgumentException {
        super(
                NAME,
                true,
                "The -" + NAME + " option specifies your App Store Connect Issuer ID. You " +
                        "must also include the -" + APIKeyOption.NAME + " option."
        );
    }

    public static boolean apiIssuerWasGiven() {
        return optValue().isPresent();
    }

    public static String getAPIIssuer() {
        return System.getProperty(NAME);
    }

    public static Optional<String> optValue() {
        return SysProps.getString(NAME);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        // Without -apiIssuer there is nothing to check here. APIKeyOption.validate reports a missing
        // issuer when a key is given.
        if (!commandLine.hasOption(NAME)) {
            return;
        }

        validateApiKeyOptions(commandLine, NAME);
    }
}
