package com.apple.transporter.core.transport;

import java.util.Map;

/**
 *
 * Contains the values returned from the transport.
 */
public interface TransportReturnValue {

	/** The transport object that was used. */
	TransportInterface transportObject();

	/** Returns true if the transport was a success, otherwise false. */
	boolean wasTransferSuccessful();
	
	/** Returns true if a pod was assigned, otherwise false. */
	boolean wasPodAssigned();

	/** Returns the userInfo for this object. */
	Map<?, ?> userInfo();

	/** Sets the userInfoField. */
	void setUserInfo(Map<?, ?> userInfo);
}
