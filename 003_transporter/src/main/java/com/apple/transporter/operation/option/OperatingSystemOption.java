/*
 * Declares the -os option, whose value must be one of three operating-system names. The value list
 * is package-visible, so other classes in this package can reuse it.
 */
package com.apple.transporter.operation.option;

public class OperatingSystemOption extends EnumeratedValueOption
{
    public static final String NAME = "os";
    static final String[] ENUMERATED_VALUES = { "macOS", "Linux", "Windows" };

    public OperatingSystemOption()
    {
        super(NAME, ENUMERATED_VALUES,
                "The -os option specifies the operating system that you are searching for.  "
                        + "Valid values for 'os' are: macOS, Linux, and Windows. This value will default "
                        + "to the current machine's operating system, if it is not specified.");
    }
}
