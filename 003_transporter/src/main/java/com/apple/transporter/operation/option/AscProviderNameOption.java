/*
 * Defines a single-valued provider short-name option and checks it against the other provider
 * options. validate() passes when this option was not given. It fails when the iTC provider name
 * was also given, and when the plain provider name was given and is not marked required. The
 * static accessors read the system property that BaseOption.process writes under the option name.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

import org.apache.commons.cli.CommandLine;

public class AscProviderNameOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = -5256118477310109030L;

    public static final String NAME = "asc_provider";

    public AscProviderNameOption() throws IllegalArgumentException {
        super(NAME, true, "The asc_provider option specifies the App Store Connect provider's short name.");
        // With a maximum of one value, BaseOption.process throws "may only be specified once" if
        // the option is repeated.
        setMaxArgumentValues(1);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        if (!wasAscProviderNameGiven())
            return;

        if (ItcProviderNameOption.wasItcProviderNameGiven()) {
            throw new OptionValidationException("Please specify either an App Store Connect provider, or iTC provider name, but not both.");
        }

        if (ProviderNameOption.wasProviderNameGiven() && !ProviderNameOption.providerIsRequired()) {
            throw new OptionValidationException("Please specify either a provider name or an App Store Connect provider name, but not both.");
        }
    }

    /**
     * Returns the raw property, which is null when the option was absent; optValue() wraps the
     * same lookup.
     */
    public static String ascProviderName() {
        return System.getProperty(NAME);
    }

    public static Optional<String> optValue() {
        return SysProps.getString(NAME);
    }

    public static boolean wasAscProviderNameGiven() {
        return optValue().isPresent();
    }
}
