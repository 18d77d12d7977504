// Stand-in for FileRetryLimitException of the Talveno transfer library, which is not in the tree.
package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Exception thrown when a file has failed more often than the engine's retry count allows.
 */
public class FileRetryLimitException extends TransferException {

	private static final long serialVersionUID = 0L;

	// The file that ran out of retries
	private final String fileName;

	/**
	 * @param reason the reason for the error
	 * @param fileName the file that ran out of retries
	 */
	public FileRetryLimitException(String reason, String fileName) {
		super(reason);
		this.fileName = fileName;
	}
}
