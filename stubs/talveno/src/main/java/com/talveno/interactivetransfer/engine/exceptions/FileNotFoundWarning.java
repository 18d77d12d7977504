// Stand-in for FileNotFoundWarning of the Talveno transfer library, which is not in the tree.
package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Warning that a file named for the transfer could not be found; the transfer goes on without it.
 */
public class FileNotFoundWarning extends TransferWarning {

	private static final long serialVersionUID = 0L;

	// The file that could not be found
	private final String fileName;

	/**
	 * @param reason text describing the warning
	 * @param fileName the file that could not be found
	 */
	public FileNotFoundWarning(String reason, String fileName) {
		super(reason);
		this.fileName = fileName;
	}
}
