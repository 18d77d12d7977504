package com.apple.transporter.core.transport;

/**
 * Indicates that a Transport has failed
 * Failed means has:
 * <li> Encountered a fatal error (as opposd to a failed test where queued messages are still getting processed)
 * <li> Not be sending any data
 * <li> Not have been responsive for a period of time
 *
 */
public class TransportFailedException extends Exception {

	private static final long serialVersionUID = -2934292107066372580L;

/**
   * Default message when there is no specific message
   */
  public TransportFailedException() {
      // Used when no specific reason is known; the text is shown as is, so it should stay readable
      // to end users.
      super("The transport has been detected as having failed and has been aborted.  Please try again.");
  }
  
  /**
   * Specific message for this instance rather than the default one
   * @param message
   */
  public TransportFailedException(String message) {
      super(message);
  }
}
