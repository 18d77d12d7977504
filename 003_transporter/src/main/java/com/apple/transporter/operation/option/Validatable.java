/*
 * Defines one check on a parsed Apache Commons CLI command line, signalling failure with
 * OptionValidationException.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public interface Validatable {
	
	public void validate(final CommandLine commandLine) throws OptionValidationException;

}
