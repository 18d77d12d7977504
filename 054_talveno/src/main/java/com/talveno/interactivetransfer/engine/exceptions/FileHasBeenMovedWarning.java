package com.talveno.interactivetransfer.engine.exceptions;

import com.talveno.interactivetransfer.engine.FileTransfer;

public class FileHasBeenMovedWarning extends TransferWarning {

	private static final long serialVersionUID = 0L;

	/**
	 * Warning that a file in the transfer has been moved.
	 * 
	 * @param reason Text describing the warning for the user
	 * @param fileTransfer The transfer of the affected file
	 */
	public FileHasBeenMovedWarning(String reason, FileTransfer fileTransfer) {
		super(reason);
		// Holds the transfer of the affected file so callers can see which file was moved.
		setFileTransfer(fileTransfer);
	}
	
	// The file transfer affected by this exception
	private FileTransfer fileTransfer;

	/**
	 * @return the fileTransfer
	 */
	public FileTransfer getFileTransfer() {
		return fileTransfer;
	}

	/**
	 * @param fileTransfer the fileTransfer to set
	 */
	public void setFileTransfer(FileTransfer fileTransfer) {
		this.fileTransfer = fileTransfer;
	}
	
}
