/*
 * Checked exception meaning another live process holds the upload token or its lock.
 */
package com.apple.transporter.exception;

public class ConcurrentTransportException extends Exception {

	private static final long serialVersionUID = 7143903554989600165L;

}
