/*
 * Declares the -itc_provider option and rejects it when a provider name is also given, unless that
 * provider name is required. Its checks and accessors read system properties, not the CommandLine
 * passed to validate, so they depend on the values already being stored there.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

import org.apache.commons.cli.CommandLine;

public class ItcProviderNameOption extends BaseOption implements Validatable {
    private static final long serialVersionUID = 7770951305075777014L;

    public static final String NAME = "itc_provider";


    public ItcProviderNameOption() throws IllegalArgumentException {
        super(NAME, true, "The " + NAME + " option specifies the iTunes Connect provider's short name.");
        this.setMaxArgumentValues(1);
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {

        if (!wasItcProviderNameGiven()) {
            // The itc provider was not specified, so there is nothing to check
            return;
        }

        // Example: with -itc_provider and -s both given and the provider name not required,
        // control reaches the throw below.
        if (!ProviderNameOption.wasProviderNameGiven() || ProviderNameOption.providerIsRequired()) {
            // The -s provider name wasn't specified, or is required, so the options are valid.
            return;
        }

        throw new OptionValidationException("Please specify either a provider name or an iTC provider name, but not both.");
    }

    /**
     * Returns null when the property is unset; optValue wraps the same lookup in an Optional.
     */
    public static String itcProviderName() {
        return System.getProperty(NAME);
    }
    public static Optional<String> optValue() {
        return SysProps.getString(NAME);
    }
    public static boolean wasItcProviderNameGiven() { return optValue().isPresent(); }
}
