/*
 * Defines the -success option, which takes a directory argument; the no-argument constructor
 * supplies the standard help text, and the other lets a caller pass text suited to its mode.
 */
package com.apple.transporter.operation.option;

public class SuccessOption extends BaseOption {
    private static final long serialVersionUID = 8470120428213045810L;
    public static final String NAME = "success";

    public SuccessOption() {
        this(
            "The -success option specifies the directory you want to use to move successfully uploaded packages to" +
            " after Transporter completes the upload process. You cannot use this option with the -delete option."
        );
    }

    public SuccessOption(final String description) {
        super(NAME, true, description);
    }
}
