/*
 * Declares a hidden token option that takes an argument, with static helpers that read its value
 * back from the system property of the same name.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.api.OptionName;

public class DSTokenOption extends AuthenticationOption {

    private static final long serialVersionUID = 1781769618111729728L;

    public static final String NAME = OptionName.DSToken.getPropertyKey();

    public DSTokenOption() throws IllegalArgumentException {
        super(
                NAME,
                true,
                "The -"+ NAME + " option specifies an ACDE token."
        );
        super.setHidden(true);
    }

    public static boolean dsTokenWasGiven() {
        // A value made only of spaces counts as not given, since it is trimmed before the empty
        // check.
        return dsToken() != null && !dsToken().trim().isEmpty();
    }

    public static String dsToken() {
        return System.getProperty(DSTokenOption.NAME);
    }

}
