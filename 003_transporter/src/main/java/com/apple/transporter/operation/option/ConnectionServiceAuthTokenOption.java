/*
 * Defines a hidden option carrying an authentication token for a connection service. The inherited
 * processing stores its value, and the override keeps missing-option validation off, the same as
 * the base default.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class ConnectionServiceAuthTokenOption extends BaseOption {

    private static final long serialVersionUID = -6224287786506435349L;

    /* hidden option */

    public static final String NAME = "CSAuthToken";

    public ConnectionServiceAuthTokenOption() throws IllegalArgumentException {
        super(NAME, true, "The -" + NAME + " option specifies the authentication token that the Connection Service will check against for connection attempts");
        setHidden(true);
    }

    @Override
    public boolean shouldValidateMissingOption(CommandLine commandLine) {
        return false;
    }
}
