package com.talveno.interactivetransfer.engine.exceptions;

public class AutomaticReconnectionWarning extends TransferWarning {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception to report a problem with automatic reconnection
	 * @param reason reason of warning
	 * @param secondsUnilReconnect time until reconnect
	 */
	public AutomaticReconnectionWarning(String reason, int secondsUnilReconnect) {
		super(reason);
		// Setting the countdown also records the current time, and the remaining seconds are
		// measured from that moment.
		setSecondsUntilReconnect(secondsUnilReconnect);
	}
	
	private long captureTime;
	private int secondsUntilReconnect;
	
	/**
	 * Get how many seconds remain before the automatic reconnection will take place.
	 * @return the secondsUntilReconnect
	 */
	public int getSecondsUntilReconnect() {
		// Determine how long it has been since this warning was created
		long elapsed = System.currentTimeMillis() - captureTime;
		// Remove the amount of time elapsed from the time originally sent
		return (int) (secondsUntilReconnect - elapsed / 1000);
	}
	/**
	 * Set how many seconds remain before the automatic reconnection will take place.
	 * @param secondsUntilReconnect the number of seconds until automatic reconnect
	 */
	public void setSecondsUntilReconnect(int secondsUntilReconnect) {
		captureTime = System.currentTimeMillis();
		this.secondsUntilReconnect = secondsUntilReconnect;
	}
}
