package com.apple.transporter.model;

/**
 * Results of uploading a package.  Package can either upload successfully, fail due to some
 * error, or be ignored.
 */
public class PackageResult {
	
	/**
	 * Status stays mutable through setStatus; path, duration and byte count are fixed at
	 * construction.
	 */
	public static enum Status { Success, Failure, Ignored };	
	private String path;
	private Status status;
	private long durationMillis;
	private long bytesTransferred;
	
	/**
	 * Creates a new <code>PackageResult</code>.
	 * @param path the path of the package on which to operate
	 * @param status the result of the operation
	 */
	public PackageResult(String path, Status status) {
		// Duration and bytes default to zero when no transfer figures are known.
		this(path, status, 0, 0);
	}
	
	/**
	 * Creates a new <code>PackageResult</code>.
	 * @param path the path of the package on which to operate
	 * @param status the result of the operation
	 * @param durationMillis duration of the upload in milliseconds
	 * @param bytesTransferred number of bytes uploaded
	 */
	public PackageResult(String path, Status status, long durationMillis, long bytesTransferred) {
		this.durationMillis = durationMillis;
		this.path = path;
		this.status = status;
		this.bytesTransferred = bytesTransferred;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Returns the duration of the upload in milliseconds.
	 * @return the duration of the upload in milliseconds
	 */
	public long getDurationMillis() {
		return durationMillis;
	}
	
	/**
	 * Returns the number of total bytes uploaded.
	 * @return the number of total bytes uploaded
	 */
	public long getBytesTransferred() {
		return bytesTransferred;
	}
}
