/*
 * Lifecycle of a command-line operation: preExecuteHook, then execute, whose boolean outcome goes
 * to postExecuteHook along with any exception. The remaining methods give the option set for a
 * mode and say whether unsupported options or leftover arguments stop the run.
 */
package com.apple.transporter.core.webservice;

import java.util.Optional;

import org.apache.commons.cli.Options;

public interface WebServiceOperation {

	void preExecuteHook();
	boolean execute();
	void postExecuteHook(boolean success,Optional<Exception> ex,boolean allowAdditionalLogFilesToBeRetrievedAndSavedToDisk);

	Options getOptions(boolean truncate, String mode);

	boolean unsupportedOptionIsDisallowed(String operation, String modes);
	
	boolean shouldExitIfUnsupportedOptionFound();
	
	boolean shouldExitIfLeftoverArgumentsExist();
	
	/**
	 * WebServiceOperation implementers must override this method if and only if they require authentication.
	 */
	default boolean requiresAuthentication() { return false; }
}
