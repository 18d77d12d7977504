/*
 * An enumerated option limited to the values true and false, usable under any option name, with or
 * without a custom description.
 */
package com.apple.transporter.operation.option;

public class TrueFalseOption extends EnumeratedValueOption {
    private static final long serialVersionUID = -4974308705891665338L;
    /**
     * Both constructors pass this one array, so every instance offers the same two values.
     */
    private static final String[] ENUMERATED_VALUES = new String[] {"true", "false"};

    public TrueFalseOption(final String opt) throws IllegalArgumentException {
        super(opt, ENUMERATED_VALUES);
    }

    public TrueFalseOption(final String opt, final String description) throws IllegalArgumentException {
        super(opt, ENUMERATED_VALUES, description);
    }
}
