/*
 * Defines a hidden pool-size option that accepts integers from 1 to 5. It asks to be validated
 * even when absent, and validate() accepts an absent value. process() stores the value through the
 * base class and then validates it at once, turning any validation failure into an
 * IllegalArgumentException.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class ConnectionServicePoolSizeOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = 2676437784231023736L;

    /* hidden option */

    public static final String NAME = "CSPoolSize";

    public ConnectionServicePoolSizeOption() throws IllegalArgumentException {
        super(NAME, true, "The -" + NAME + " option specifies the number of threads available to the Connection Service. If not specified, it will default to 1.  The maximum value is 5.");
        setHidden(true);
    }

    @Override
    public boolean shouldValidateMissingOption(CommandLine commandLine) {
        return true;
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        // getOptionValue returns null when the option is absent, and that case passes.
        String value = commandLine.getOptionValue(getOpt());
        if (null == value)
            return;
        try {
            // E.g. "3" passes, "0" or "6" fail the range check, and "abc" or "2.5" fail parsing
            // with the generic message.
            int poolSize = Integer.parseInt(value);
            if (poolSize < 1 || poolSize > 5) {
                throw new OptionValidationException("Please specify a valid value (1-5) for option: " + getOpt());
            }
        } catch (NumberFormatException e) {
            throw new OptionValidationException("Please specify a valid value for option: " + getOpt());
        }
    }

    @Override
    public void process(CommandLine commandLine) {
        // The base processing runs before validation, so the system property is already written
        // when an invalid value throws.
        super.process(commandLine);
        try {
            validate(commandLine);
        } catch (OptionValidationException ovx) {
            throw new IllegalArgumentException(ovx.getMessage());
        }
    }
}
