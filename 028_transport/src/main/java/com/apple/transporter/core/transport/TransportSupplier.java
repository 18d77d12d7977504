package com.apple.transporter.core.transport;

import org.osgi.framework.Version;

/**
 * <p>
 * Supplies instances of an underlying {@link TransportInterface} implementation
 * </p>
 *
 */
public interface TransportSupplier {

	/**
	 * @return new instance of a {@link TransportInterface} as indicated by {@link #getTransportType()}, never null
	 */
	public TransportInterface get();
	
	/**
	 * @return transport type supported, never null
	 */
	public TransportType getTransportType();
	
	/**
	 * Lets the registry choose among several suppliers of one type by version range.
	 */
	public Version getVersion();
	
	
}
