/*
 * Defines an enumerated logging-level option whose allowed values come from the transport
 * properties' list of valid log levels. After the standard processing, it also pushes the given
 * level into the transport properties. The deprecated static helpers only delegate to the matching
 * transport-property checks.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.transport.TransportProperties;

import org.apache.commons.cli.CommandLine;

public class AsperaLoggingLevelOption extends EnumeratedValueOption {
	private static final long serialVersionUID = 1L;

	public static final String optionName = "asperaLoggingLevel";

	public AsperaLoggingLevelOption() throws IllegalArgumentException {
		super(optionName, TransportProperties.Aspera.validLogLevelValues());
	}

	public AsperaLoggingLevelOption(String description) throws IllegalArgumentException {
		super(optionName, TransportProperties.Aspera.validLogLevelValues(), description);
	}

	@Override
	public void process(CommandLine commandLine) {
		// The base processing runs first, so the system property is set before the transport level
		// is updated, and the update happens only when the option is on the command line.
		super.process(commandLine);

		if (commandLine.hasOption(this.getOpt())) {
			String loggingLevel = commandLine.getOptionValue(optionName);
			TransportProperties.Aspera.setLoggingLevel(loggingLevel);
		}
	}

	@Deprecated
	public static boolean isValueNotFromCommandLineValid(String value) {
		return TransportProperties.Aspera.isLogLevelValid(value);
	}

	@Deprecated
	public static boolean isFaspDebugOn(String value) {
		return TransportProperties.Aspera.isFaspDebugOn(value);
	}

	@Deprecated
	public static boolean isFaspLoggingOff(String value) {
		return TransportProperties.Aspera.isFaspLoggingOff(value);
	}
}
