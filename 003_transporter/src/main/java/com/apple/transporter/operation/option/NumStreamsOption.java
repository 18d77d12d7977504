/*
 * Declares the -numStreams option, limited to the string values 1 through 4; the help text lists
 * the same values by hand, so both must change together.
 */
package com.apple.transporter.operation.option;

public class NumStreamsOption extends EnumeratedValueOption {

    private static final long serialVersionUID = -8084381052862869108L;

    public NumStreamsOption() {
        super("numStreams",
                new String[]{"1", "2", "3", "4"},
                "The -numStreams option specifies the number of data streams you want to use " +
                        "while uploading.  The more streams, the more files that can be uploaded " +
                        "at one time.  Its valid values are: 1, 2, 3, 4.  It defaults to 4.  " +
                        "This option is only valid when using the Talveno delivery method. ");
    }

}
