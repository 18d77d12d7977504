/*
 * Declares the -arch option, restricted to the three values in ENUMERATED_VALUES.
 */
package com.apple.transporter.operation.option;

public class MachineArchitectureOption extends EnumeratedValueOption {
    public static final String NAME = "arch";
    /**
     * The help text repeats these values by hand, so adding or removing one here needs the
     * description updated too.
     */
    static final String[] ENUMERATED_VALUES = {"x86_64", "arm64", "aarch64"};

    public MachineArchitectureOption() {
        super(NAME, ENUMERATED_VALUES,"The -" + NAME + " option value specifies the machine architecture that you are searching for.  " +
                "Valid values for '" + NAME + "' are: x86_64, arm64, and aarch64. " +
                "This value will default to the current machine's architecture, if it is not specified.");
    }
}
