package com.apple.transporter.launcher.api;

import java.util.Properties;

/**
 * Entry point contract for launched code; the returned int is the start result and any exception
 * propagates to the caller.
 */
public interface Startable {

	/** invoke the startup code. */
	int start(String[] args, Properties properties) throws Exception;

	/** Supplies the launch logger. */
	default void setLaunchLogger(LaunchLogger launchLogger) {
		// default is do nothing
	}

}
