/*
 * Defines the checksumValidation true/false option and decides whether checksums are computed,
 * storing the result in Application. Checksums are skipped only when the trimmed value is "false"
 * in any case and both the transporter.client and transporter.client.version properties are set.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.Application;
import com.apple.transporter.core.log.Logger;

import org.apache.commons.cli.CommandLine;

public class ChecksumValidationOption extends TrueFalseOption {

	private static final long serialVersionUID = 6541703569787927915L;

	public ChecksumValidationOption() {
		super("checksumValidation");
	}

	@Override
	public void process(CommandLine commandLine) {
		super.process(commandLine);

		String checksumValidation = commandLine.getOptionValue(getOpt());
		String transporterClientVersion = System.getProperty("transporter.client.version");
		String transporterClient = System.getProperty("transporter.client");

		boolean shouldPerformChecksum = true;
		// E.g. " false " with both properties set skips checksums; "false" with either property
		// missing falls to the last branch and keeps them on; "maybe" logs an error; an absent
		// option logs nothing and stays true.
		if(checksumValidation != null && checksumValidation.trim().equalsIgnoreCase("false") && transporterClientVersion != null && transporterClient != null) {
			Logger.info("MD5 checksum calculation in the transporter will be skipped.");
			shouldPerformChecksum = false;
		} else if(checksumValidation != null && !checksumValidation.trim().equalsIgnoreCase("false") && !checksumValidation.trim().equalsIgnoreCase("true")) {
			Logger.error("Invalid option specified for checksum validation flag. MD5 checksums will be calculated.");
			shouldPerformChecksum = true;
		} else if(checksumValidation != null) {
			Logger.info("MD5 checksum calculation in the transporter can NOT be skipped.");
			shouldPerformChecksum = true;
		}

		Application.setShouldPerformChecksum(shouldPerformChecksum);
	}
}
