package com.talveno.interactivetransfer.engine.exceptions;

import com.talveno.interactivetransfer.engine.FileTransfer;

public class CannotOpenFileWarning extends TransferWarning {

	private static final long serialVersionUID = 0L;

	/**
	 * Warning that a file could not be opened
	 * @param reason Text reason for the warning
	 * @param fileTransfer File being transferred
	 * @param cause Exception that caused the warning
	 */
	public CannotOpenFileWarning(String reason,
			FileTransfer fileTransfer, Exception cause) {
		super(reason);
		setFileTransfer(fileTransfer);
		// getCause is overridden to return this field, not the cause held by Throwable.
		setCause(cause);
	}
	
	// File being transferred
	private FileTransfer fileTransfer;
	
	// Exception that caused the warning
	private Exception cause;

	/**
	 * Get the file transfer being transferred
	 * @return the fileTransfer
	 */
	public FileTransfer getFileTransfer() {
		return fileTransfer;
	}

	/**
	 * Set the file transfer being transferred
	 * @param fileTransfer the fileTransfer to set
	 */
	public void setFileTransfer(FileTransfer fileTransfer) {
		this.fileTransfer = fileTransfer;
	}

	/**
	 * Get the exception that caused the CannotOpenFileWarning
	 * @return the cause
	 */
	@Override
	public Exception getCause() {
		return cause;
	}

	/**
	 * Set the exception that caused the CannotOpenFileWarning
	 * @param cause the cause to set
	 */
	public void setCause(Exception cause) {
		this.cause = cause;
	}
}
