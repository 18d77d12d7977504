/*
 * Status fetcher for a single Apple id: the id is kept from construction, and fetchStatus hands it
 * to the inherited fetchStatusForAppleId, returning its success flag.
 */
package com.apple.transporter.operation.status;

import com.apple.transporter.WebService;

/**
 * Fetches the status given an Apple id.
 *
 */
public class FetchStatusByAppleId extends StatusFetcher {
	private final String appleId; 
	
	FetchStatusByAppleId(boolean shouldReturnStateIDs, String logMessage, boolean isStatusAllRequest, WebService svc, String appleId) {
		super(shouldReturnStateIDs, logMessage, isStatusAllRequest, svc);
		this.appleId = appleId;
	}

	@Override
	public boolean fetchStatus() {
	    return fetchStatusForAppleId(appleId);
	}

}
