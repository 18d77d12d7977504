/*
 * Declares the -forceCreateToken option; value() reads the system property of the same name rather
 * than a parsed command line.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

public class ForceCreateTokenOption extends BaseOption {
    private static final long serialVersionUID = -2213434586005600376L;

    public static final String NAME = "forceCreateToken";

    public ForceCreateTokenOption() throws IllegalArgumentException {
        super(NAME, true, "The -" + NAME + " option specifies your token to force creation.");
    }

    public static Optional<String> value() {
        return SysProps.getString(ForceCreateTokenOption.NAME);
    }
}
