package com.apple.transporter.core.transport;

/**
 * <p>
 * this general interface allows for the capture of metrics including by not expressed by {@link TransportPackageReporter}
 * This is useful in particular in that the metric is simplified by restricting the underlying model to the file level
 * This also differs from {@link TransportPackageReporter} in that this is a dynamic snapshot of the relevant transfer metrics compared to the stack of metrics representing the transfer
 * </p>
 *
 */
public interface TransferMetrics {

	/**
	 * <p>
	 * If this is the metric for a particular file then this should be the file path relative to the package
	 * </p>
	 * @return the id the identifier of the relevant metric
	 */
	public String id();
	
	/**
	 * <p> The total size of the represented object that is to be transferred as aggregated by the file sizes </p>
	 * @return the entire size of the represented object advertised to be transferred
	 */
	public long totalSize();
	
	/**
	 * @return the size offset for this transfer to be advanced beyond from the previous transfer
	 */
	public long previousBytesSent();
	
	/**
	 * @return the number of bytes that were "lost" and need to be resent because they were not acknowledged and the transfer did not continue
	 */
	public long lostBytesSent();
	
	/**
	 * @return the size of the bytes that has been sent during this or previous transactions
	 */
	public long totalBytesSent();
}
