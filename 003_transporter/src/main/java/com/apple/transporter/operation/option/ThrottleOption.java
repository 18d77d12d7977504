/*
 * Defines -k, a numeric throttle option; the Upload variant of TransportOption requires it, from
 * the command line or SysProps, when the single chosen transport is throttle-capable.
 */
package com.apple.transporter.operation.option;

public class ThrottleOption extends NumericOption {
    private static final long serialVersionUID = 2237325634445242522L;
    public static final String NAME = "k";

    public ThrottleOption() {
        super(NAME,
            "The -k option specifies the throttle speed you want to use with Aspera's FASP protocol. " +
            "This option limits the upload speed to the number, in Kbits/sec, you specify. " +
            "This option is required when using the Aspera or Talveno delivery method.");
    }
}
