package com.apple.transporter.launcher.api;

import java.util.Properties;

/**
 * The {@link Bootstrappable} interface defines the contract between the OSGi bootstrapper and the code that it bootstraps.
 */
public interface Bootstrappable {
	/**
	 * Property keys read by the launcher to choose the bootstrapper class and method.
	 */
	String BOOTSTRAPPER_CLASS_NAME_KEY = "bootstrapper.className";
	String BOOTSTRAPPER_METHOD_NAME_KEY = "bootstrapper.methodName";

	/**
	 * Set the properties of the bootstrapper, before the bootstrap() method has been called.
	 *
	 * NOTE: This is an optional method that is only called if it's available.
	 *
	 * @param bootstrapperProperties
	 */
	void setProperties(Properties bootstrapperProperties);

	/**
	 * Start the Bootstrappable code with the provided argv.
	 * 
	 * @param argv
	 * 
	 * @return
	 * @throws Exception 
	 */
	int bootstrap(String[] argv) throws Exception;

	/**
	 * Start the Bootstrappable code with provided arguments
	 * 
	 * @param argv
	 * @param bootstrapperProperties
	 * @return
	 * @throws Exception
	 */
	int bootstrap(String[] argv, Properties bootstrapperProperties) throws Exception;
}
