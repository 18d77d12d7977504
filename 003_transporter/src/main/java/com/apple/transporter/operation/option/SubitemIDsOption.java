/*
 * Defines -subitemids, an option with an argument whose validation depends on the -subitemtype
 * value being set.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class SubitemIDsOption extends BaseOption implements Validatable {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "subitemids";

    public SubitemIDsOption() {
        super(NAME, true, "The -subitemids option specifies the comma-separated list of items to look up.");
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {
        // Reads a system property rather than the command line passed in, so the subitemtype value
        // must already be stored there when this validation runs.
        if (System.getProperty(SubitemTypeOption.NAME) == null) {
            throw new OptionValidationException("Transporter option -subitemids requires option -" + SubitemTypeOption.NAME);
        }
    }
}
