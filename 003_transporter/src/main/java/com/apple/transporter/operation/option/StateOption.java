/*
 * Restricts the -state option to the QC states approved or working, with the checking done by
 * EnumeratedValueOption.
 */
package com.apple.transporter.operation.option;

public class StateOption extends EnumeratedValueOption {
    private static final long serialVersionUID = -359029145721741055L;

    public StateOption() {
        super("state", new String[] {"approved", "working"},
            "The -state option value specifies the QC state.  The valid state values are: approved, working");
    }
}
