/*
 * Status event from a TransferEngine that can also carry an estimated time left in the queue,
 * which stays null until a setter supplies it.
 */
package com.talveno.interactivetransfer.engine;

public class ComponentQueuedStatusEvent extends RemoteStatusEvent {
	private static final long serialVersionUID = -3757971006511345282L;
	/**
	 * Boxed so null can mean that no estimate was given.
	 */
	private Long estimatedTimeLeftInQueue;
	
	public ComponentQueuedStatusEvent(TransferEngine source, String message) {
		super(source, message);
	}
	
	public Long getEstimatedTimeLeftInQueue() {
		return estimatedTimeLeftInQueue;
	}
	
	public void setEstimatedTimeLeftInQueue(Long estimatedTimeInQueue) {
		this.estimatedTimeLeftInQueue = estimatedTimeInQueue;
	}	
}
