/*
 * Declares the -outputtype option, which takes a value and does nothing beyond its parent.
 */
package com.apple.transporter.operation.option;

public class OutputTypeOption extends BaseOption
{
    private static final long serialVersionUID = 1L;

    public static final String NAME = "outputtype";

    public OutputTypeOption()
    {
        super(NAME, true, "The -outputtype option specifies the type of output to look up.");
    }
}
