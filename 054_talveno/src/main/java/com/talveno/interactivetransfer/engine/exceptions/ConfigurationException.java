package com.talveno.interactivetransfer.engine.exceptions;

public class ConfigurationException extends TransferException {

	private static final long serialVersionUID = 0L;

	/**
	 * Base exception for configuration issues with the library.
	 * 
	 * @param what the reason for the exception
	 */
	public ConfigurationException(String what) {
		// Base type for bad library configuration; path and file list errors extend it.
		super(what);
	}
	
}
