package com.apple.transporter.commlink;

/**
 * The enumeration of possible values for the "version" header.
 * 
 *
 */
public enum TCSProtocolVersion {
	V_1_0("1.0");
	
	public final String number;
	
	private TCSProtocolVersion(String number) {
		this.number = number;
	}
	
	/**
	 * Use this method to agree on what protocol should be used based on client and server
	 * version strings. The argument should have been communicated by the client in the
	 * version header.
	 * 
	 * @param headerValue an arbitrary string identifying version(s) supported on the client.
	 * @return which protocol version should be used.
	 */
	public static TCSProtocolVersion determineClientVersion(String headerValue) {
		// If no listed version is known, 1.0 is used.
		TCSProtocolVersion result = V_1_0;
		// This is defensive: if the following parsing somehow breaks down,
		// assume communication will need to be at the lowest communication level.
		// It is also flexible to many possible client styles, with no worry about ordering.
		String [] clientVersions = headerValue.split(",");
		// Entries are compared exactly, so " 1.0" with a leading space does not match. When
		// several entries match, the last matching one wins.
		for (String clientVersion : clientVersions) {
			for (TCSProtocolVersion v : TCSProtocolVersion.values()) {
				if (v.number.equals(clientVersion)) {
					result = v;
					break;
				}
			}
		}
		return result;
	}
}
