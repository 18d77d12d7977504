/*
 * Turns the -logPassword true/false option into the static Application.hidePassword flag after the
 * base processing runs.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.Application;

import org.apache.commons.cli.CommandLine;

public class LogPasswordOption extends TrueFalseOption {

    private static final long serialVersionUID = -6437713864523365657L;

    public LogPasswordOption() throws IllegalArgumentException {
        super("logPassword");
    }

    @Override
    public void process(final CommandLine commandLine) {
        super.process(commandLine);
        // Passwords are shown only for a value equal to "true", ignoring case; an absent value
        // gives parseBoolean(null), which is false, so hidePassword becomes true.
        Application.hidePassword = !Boolean.parseBoolean(commandLine.getOptionValue(this.getOpt()));
    }
}
