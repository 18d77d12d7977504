/*
 * A plain -subitemtype option that takes an argument; SubitemIDsOption looks up its NAME as a
 * system property during validation.
 */
package com.apple.transporter.operation.option;

public class SubitemTypeOption extends BaseOption {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "subitemtype";

    public SubitemTypeOption() {
        super(NAME, true, "The -subitemtype option specifies the type of the items to look up.");
    }
}
