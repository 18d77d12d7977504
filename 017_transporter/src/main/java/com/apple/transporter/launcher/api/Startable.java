package com.apple.transporter.launcher.api;

import java.util.Properties;

/**
 * The {@link Startable} interface defines the contract for anything being started.
 */
public interface Startable {
	/**
	 * Start the provided code with the provided argv.
	 * 
	 * @param argv
	 * @param properties
	 * 
	 * @return
	 * @throws Exception 
	 */
	int start(String[] argv, Properties properties) throws Exception;
}
