package com.apple.transporter.core.transport;

/**
 * <p> The characteristics of a transport as indicated by its functionality
 * </p>
 *
 */
public interface TransportCharacteristics {

	
	/**
	 * Transports that held open previous TCP connections to facilitate file transfer in the absence of explicitly
	 * long poll response sequential transfers of prepared files can actually be more efficient        
	 * @return whether this transport can take use of preferring chained uploads of multiple related files 
	 */
	public boolean isChainable();
	
	/**
	 * Address whether the transport can be sent through Transporter in chunks
	 * @return if this transport supports chunking
	 */
	public boolean isChunkingEnabled();
	
	/**
	 * The amount of bytes transferred per second can be deliberately throttled
	 * @return if the transport can throttle the transfers
	 */
	boolean isThrottleCapable();
}
