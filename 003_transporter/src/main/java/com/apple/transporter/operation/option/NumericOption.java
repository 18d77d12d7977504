/*
 * Option whose validate accepts only values that parse as a Java long.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class NumericOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = -9029500361951678047L;

    public NumericOption(final String opt) throws IllegalArgumentException {
        super(opt, true);
    }

    public NumericOption(final String opt, final String description) throws IllegalArgumentException {
        super(opt, true, description);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        String value = commandLine.getOptionValue(this.getOpt());
        try {
            // A missing value reaches parseLong as null and fails too, as do blanks, surrounding
            // spaces, decimals and numbers outside the long range; "-5" and "42" pass.
            Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new OptionValidationException("Please specify a valid value for option: " + getOpt());
        }
    }
}
