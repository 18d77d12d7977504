/*
 * Restricts -updateChannel, the automatic software update channel, to earlyAccess or latest; the
 * help text names the same two values as the array.
 */
package com.apple.transporter.operation.option;

public class UpdateChannelOption extends EnumeratedValueOption {
    private static final long serialVersionUID = -5318250569895384730L;
    public static final String NAME = "updateChannel";
    private static final String[] ENUMERATED_VALUES = new String[]{"earlyAccess", "latest"};

    public UpdateChannelOption() {
        super(NAME, ENUMERATED_VALUES,
            "The -" + NAME + " option allows you to specify the automatic software update channel.  " +
            "Options are 'earlyAccess' and 'latest'."
        );
    }
}
