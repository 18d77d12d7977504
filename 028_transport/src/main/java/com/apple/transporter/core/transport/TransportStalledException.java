package com.apple.transporter.core.transport;

/**
 * <p>
 * Exception indicating that a transport has been detected as having stalled.
 * </p>
 *
 */
public class TransportStalledException extends Exception {

	/**
	 * Fixed serial version keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = -890182301306009018L;

	/**
	 * Default message when there is no specific message
	 */
  public TransportStalledException() {
    // A stall is reported separately from TransportFailedException, so callers can handle the two
    // cases differently.
    super("The transport has been detected as having stalled and has been aborted.  Please try again.");
  }
	
	/**
	 * Specific message for this instance rather than the default one
	 * @param message
	 */
	public TransportStalledException(String message) {
		super(message);
	}

}
