// Stand-in for CannotCreateDirectoryWarning of the Talveno transfer library, which is not in the tree.
package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Warning that a destination directory could not be created.
 */
public class CannotCreateDirectoryWarning extends TransferWarning {

	private static final long serialVersionUID = 0L;

	// The directory that could not be created
	private final String directory;

	/**
	 * @param reason text describing the warning
	 * @param directory the directory that could not be created
	 */
	public CannotCreateDirectoryWarning(String reason, String directory) {
		super(reason);
		this.directory = directory;
	}
}
