/*
 * Defines a hidden command-line option that takes the connection service port and, once processed,
 * starts the connection service. Validation accepts an absent value or a whole number within the
 * checked range. process reruns that check, turning a failure into an IllegalArgumentException,
 * and launches the service only when the option is on the command line.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.osgi.TransporterBundleActivator;
import com.apple.transporter.osgi.TransporterConnectionServiceLauncher;

import org.apache.commons.cli.CommandLine;

public class ConnectionServicePortOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = 2676437784231023736L;

    public static final String NAME = "CSPort";

    public ConnectionServicePortOption() throws IllegalArgumentException {
        super(
                ConnectionServicePortOption.NAME,
                true,
                "The -CSPort option specifies the port that the Connection Service will run on. A port of 0 will choose the next available port."
        );

        setHidden(true);
    }

    /**
     * Returning true asks for validate to run even when the option is absent, which is why
     * validate returns early on a null value.
     */
    @Override
    public boolean shouldValidateMissingOption(CommandLine commandLine) {
        return true;
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        String value = commandLine.getOptionValue(this.getOpt());
        if (null == value) { return; }

        int port = 0;
        try {
            port = Integer.parseInt(value);
            // A negative port such as -1 fails here, and a non-numeric value such as abc fails
            // inside parseInt; both end with the same message.
            if ((port < 0) || (port > Short.MAX_VALUE)) {
                throw new OptionValidationException("Please specify a valid value for option: " + this.getOpt());
            }
        }
        catch (NumberFormatException e) {
            throw new OptionValidationException("Please specify a valid value for option: " + this.getOpt());
        }
    }

    @Override
    public void process(CommandLine commandLine) {
        super.process(commandLine);
        try {
            this.validate(commandLine);
        }
        catch (OptionValidationException ovx) {
            throw new IllegalArgumentException(ovx.getMessage());
        }
        // The pool size and auth token options are processed before this one, so the connection
        // service gets all three.
        if (commandLine.hasOption(getOpt())) {
            // The launcher gets the bundle context held in a static field of the activator.
            new TransporterConnectionServiceLauncher(TransporterBundleActivator.BUNDLE_CONTEXT).launch();
        }
    }
}
