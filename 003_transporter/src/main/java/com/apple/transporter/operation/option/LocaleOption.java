/*
 * Generic option with a caller-chosen name and description; validate enforces presence only when
 * the option is marked required and never checks that the value is a valid locale.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class LocaleOption extends BaseOption implements Validatable {
    private static final long serialVersionUID = 2161891442806835900L;

    public LocaleOption(String name, String description) {
        super(name, true, description);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        if (isRequired() && !commandLine.hasOption(getOpt())) {
            throw new OptionValidationException(getOpt() + " is required.");
        }
    }
}
