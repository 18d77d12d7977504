/*
 * Declares the WONoPause true/false option by supplying only its name and help text to
 * TrueFalseOption. The help text limits it to Windows, where it stops the keypress wait after an
 * error.
 */
package com.apple.transporter.operation.option;

public class WONoPauseOption extends TrueFalseOption {
    private static final long serialVersionUID = -4816461007935446589L;

    public WONoPauseOption() {
        super("WONoPause",
                "The -WONoPause option is only valid on Windows and its value can be 'true' or 'false'.  If an error occurs during script execution, the process idles because the message 'Press any key...' is displayed on the console and the system awaits a keypress. To avoid this behavior, set this property to true");
    }
}
