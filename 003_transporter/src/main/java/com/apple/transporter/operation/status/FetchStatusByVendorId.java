/*
 * Status fetcher for a single vendor id: the id is kept from construction, and fetchStatus hands
 * it to the inherited fetchStatusForVendorId, returning its success flag.
 */
package com.apple.transporter.operation.status;

import com.apple.transporter.WebService;

/**
 * Fetches the status given a vendor id.
 *
 */
public class FetchStatusByVendorId extends StatusFetcher {
	private final String vendorId; 
	
	FetchStatusByVendorId(boolean shouldReturnStateIDs, String logMessage, boolean isStatusAllRequest, WebService svc, String vendorId) {
		super(shouldReturnStateIDs, logMessage, isStatusAllRequest, svc);
		this.vendorId = vendorId;
	}

	@Override
	public boolean fetchStatus() {
		return fetchStatusForVendorId(vendorId);
	}

}
