/*
 * Checked exception carrying the message that is shown when an option fails validation.
 */
package com.apple.transporter.operation.option;

public class OptionValidationException extends Exception {
    private static final long serialVersionUID = -3967258621321199617L;

    public OptionValidationException(String message) {
        super(message);
    }
}
