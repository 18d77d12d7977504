/*
 * Declares the required "-n" option for the artist's name. BaseOption.process stores its argument
 * as a system property keyed "n", and value() reads that property back as an Optional.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

public class ArtistNameOption extends BaseOption {

    private static final long serialVersionUID = 2566466043718785235L;

    public static final String NAME = "n";

    public ArtistNameOption() throws IllegalArgumentException {
        super(NAME, true, "The -n option specifies your artist's name.");
        setRequired(true);
    }

    public static Optional<String> value() {
        return SysProps.getString(NAME);
    }
}
