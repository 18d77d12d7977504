package com.talveno.interactivetransfer.engine.exceptions;

/**
 * If a package completes but has a return code
 * indicating an error.
 * 
 * 
 */
public class PackageCompletedErrorCodeException extends PackageException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception thrown when a package completes with an error code
	 * 
	 * @param reason the reason the package failed
	 * @param completionCode the completion code reported
	 */
	public PackageCompletedErrorCodeException(String reason, int completionCode) {
		super(reason);
		// Holds the completion code the package finished with.
		setCompletionCode(completionCode);		
	}
	
	/**
	 * the completion code to report
	 */
	private int completionCode;

	/**
	 * @return the completionCode
	 */
	public int getCompletionCode() {
		return completionCode;
	}

	/**
	 * @param completionCode the completionCode to set
	 */
	public void setCompletionCode(int completionCode) {
		this.completionCode = completionCode;
	}
	
}
