/*
 * Holds the cross-option rules shared by the API-key options. Both -apiKey and -apiIssuer must be
 * present, and none of the user-name or provider options may be. The first failing check throws,
 * and optionName puts the calling option's name into the message.
 */
package com.apple.transporter.operation.option;

import javax.annotation.Nonnull;

import org.apache.commons.cli.CommandLine;

public interface APIKeyOptionValidation {

    default void validateApiKeyOptions(
            @Nonnull CommandLine commandLine,
            @Nonnull String optionName
    ) throws OptionValidationException {
        // Checks run in a fixed order, so only the first problem is reported. Example: -apiKeyType
        // given with -apiKey and -u but without -apiIssuer reports the missing issuer, not the -u
        // conflict.
        if (!commandLine.hasOption(APIKeyOption.NAME)) {
            throw new OptionValidationException(
                    "The -" + optionName + " option also requires the -" + APIKeyOption.NAME + " option."
            );
        }

        if (!commandLine.hasOption(APIIssuerOption.NAME)) {
            throw new OptionValidationException(
                    "The -" + optionName + " option also requires the -" + APIIssuerOption.NAME + " " +
                            "option."
            );
        }

        // From here on the options that cannot be combined with API key authentication are
        // rejected: -u, -asc_provider, -itc_provider and both forms of the provider-name option.
        if (commandLine.hasOption("u")) {
            throw new OptionValidationException(
                    "The -" + optionName + " option must not include the -u option."
            );
        }

        if (commandLine.hasOption("asc_provider")) {
            throw new OptionValidationException(
                    "The -" + optionName + " option must not include the -asc_provider " +
                            "option."
            );
        }

        if (commandLine.hasOption("itc_provider")) {
            throw new OptionValidationException(
                    "The -" + optionName + " option must not include the -itc_provider " +
                            "option."
            );
        }

        // The short and long provider-name flags come from ProviderNameOption.Variant, so they
        // follow whatever names that enum defines.
        if (commandLine.hasOption(ProviderNameOption.Variant.Short.opt)) {
            throw new OptionValidationException(
                    "The -" + optionName + " option must not include the -s option."
            );
        }

        if (commandLine.hasOption(ProviderNameOption.Variant.Long.opt)) {
            throw new OptionValidationException(
                    "The -" + optionName + " option must not include the -provider " +
                            "option."
            );
        }
    }
}
