/*
 * Declares the failure option, which takes a directory argument; the default constructor supplies
 * the standard help text, while the other lets a caller pass its own.
 */
package com.apple.transporter.operation.option;

public class FailureOption extends BaseOption {

    private static final long serialVersionUID = 8860640431710565394L;

    public static final String NAME = "failure";

    public FailureOption() {
        this(
                "The -failure option specifies the directory you want to use to move failed packages to after Transporter completes the upload process."
        );
    }

    public FailureOption(String description) {
        super(
                FailureOption.NAME,
                true,
                description
        );
    }
}
