// Stand-in for MissingConfigurationException of the Talveno transfer library, which is not in the tree.
package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Exception for a setting the transfer needs that was not given.
 */
public class MissingConfigurationException extends ConfigurationException {

	private static final long serialVersionUID = 0L;

	// The name of the missing property
	private final String property;

	/**
	 * @param what the reason for the exception
	 * @param property the name of the missing property
	 */
	public MissingConfigurationException(String what, String property) {
		super(what);
		this.property = property;
	}
}
