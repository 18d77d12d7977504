/*
 * Defines the -size option for a test transfer package and checks its value by parsing it, so a
 * bad size is reported during option validation rather than later.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.StringUtil;

import org.apache.commons.cli.CommandLine;

public class SizeOption extends BaseOption implements Validatable {
    private static final long serialVersionUID = 1528416940783350305L;

    public SizeOption(final String modeSpecificSuffix) {
        super("size", true,
            "The -size option value specifies the size of the test package to send to Apple's "
            + "servers.  The size may be specified as bytes with no suffix, kilobytes with a 'K' suffix, "
            + "megabytes with a 'M' suffix and gigabytes with a 'G' suffix.  If not specified the default "
            + "value of '10M' (10 megabytes) is used." + modeSpecificSuffix);
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {
        // An absent option yields null and passes, leaving the default size described in the help
        // text to apply.
        String sizeSpec = commandLine.getOptionValue(this.getOpt());

        if (sizeSpec != null) {
            try {
                // The parsed byte count is thrown away; the call is made only so that a
                // NumberFormatException can reject the value.
                StringUtil.sizeSpecToLong(sizeSpec);
            } catch (final java.lang.NumberFormatException e) {
                throw new OptionValidationException("Please specify a valid test transfer package size.");
            }
        }
    }
}
