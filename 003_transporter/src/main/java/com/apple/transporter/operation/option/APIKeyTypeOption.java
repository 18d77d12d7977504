/*
 * Defines the optional -apiKeyType option, limited to 'individual' or 'team'. When it appears on
 * the command line, the inherited value check runs first. It must then satisfy the same API-key
 * rules as -apiKey, so giving it without -apiKey and -apiIssuer fails.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.StringUtil;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;

public class APIKeyTypeOption extends EnumeratedValueOption implements Validatable, APIKeyOptionValidation {

    private static final long serialVersionUID = -5156883420544145076L;

    public static final String NAME = "apiKeyType";
    private static final String[] VALUES = {"individual", "team"};

    public APIKeyTypeOption() throws IllegalArgumentException {
        super(
                NAME,
                VALUES,
                "The -" + NAME + " option specifies the type of App Store Connect API Key " +
                        "that you are using. Valid values are: '" +
                        StringUtil.join(Arrays.stream(VALUES).toList(), "', '", "', or '", "' or '") +
                        "'. If the -apiKeyType option is not supplied, 'team' is the default " +
                        "value."
        );

        super.setRequired(false);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        if (!commandLine.hasOption(NAME)) {
            return;
        }

        // The value check comes first, so an unknown type is reported before any missing companion
        // option.
        super.validate(commandLine);

        validateApiKeyOptions(commandLine, NAME);
    }
}
