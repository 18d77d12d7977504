package com.apple.transporter.operation.option;

import com.apple.transporter.core.transport.TransportProperties;

import org.apache.commons.cli.CommandLine;

/**
 * Command-line option whose value must be one of the Talveno log levels reported by
 * TransportProperties.
 */
public class TalvenoLoggingLevelOption extends EnumeratedValueOption {
    private static final long serialVersionUID = 1;

    public static final String optionName = "talvenoLoggingLevel";

    public TalvenoLoggingLevelOption() throws IllegalArgumentException {
        super(optionName, TransportProperties.Talveno.validLogLevelValues());
    }

    public TalvenoLoggingLevelOption(final String description) throws IllegalArgumentException {
        super(optionName, TransportProperties.Talveno.validLogLevelValues(), description);
    }

    /**
     * Runs the base processing first, then passes the given level on to the Talveno transport
     * settings. It does nothing when the option is absent.
     */
    @Override
    public void process(final CommandLine commandLine) {
        super.process(commandLine);

        if (commandLine.hasOption(this.getOpt())) {
            final String loggingLevel = commandLine.getOptionValue(optionName);
            TransportProperties.Talveno.setLoggingLevel(loggingLevel);
        }

    }

    /**
     * Checks a level that came from somewhere other than the command line against the same valid
     * set.
     */
    @Deprecated
    public static boolean isValueNotFromCommandLineValid(final String value) {
        return TransportProperties.Talveno.isLogLevelValid(value);
    }
}
