/*
 * Fetches upload status for several vendor ids in two steps. One web-service call, retried through
 * the shared invoker, sends the raw vendorIds string and returns a map. The ids the server parsed
 * from that string are then looked up one by one with the inherited fetchStatusForVendorId.
 */
package com.apple.transporter.operation.status;

import com.apple.transporter.Application;
import com.apple.transporter.WebService;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;

import java.util.Map;

/**
 * Fetches the status given multiple vendor ids.
 *
 */
public class FetchStatusByMultipleVendorId extends StatusFetcher {
	private final String vendorIds;
	
	FetchStatusByMultipleVendorId(boolean shouldReturnStateIDs, String logMessage, boolean isStatusAllRequest, WebService svc, String vendorIds) {
		super(shouldReturnStateIDs, logMessage, isStatusAllRequest, svc);
		this.vendorIds = vendorIds;
	}

	@Override
	public boolean fetchStatus() {
		@SuppressWarnings("unchecked")
		Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
            public void setNetworkIsReachable(boolean isReachable) {}

            @Override public Map<String, Object> invoke() {
            	return service.uploadStatusVendorIds(vendorIds, Application.shouldHidePassword());
            }
        });
		if (!checkServerResponse(returnValue)) {
			return false;
		}
		// The map key is taken from the VendorIdsKey system property. A missing key or an unset
		// property gives null here and is reported as a failure.
		Object[] parsedVendorIds = (Object[])returnValue.get(System.getProperty("VendorIdsKey"));
		if (parsedVendorIds == null) {
			logErrorMessage("Unable to get the upload status.");
			return false;
		}
		boolean response = true;
        // Every id is queried even after an earlier one fails, because singleResponse is computed
        // before the &&. The result is true only if all succeed, and an empty array returns true.
        for (Object parsedVendorId : parsedVendorIds) {
            boolean singleResponse = fetchStatusForVendorId(parsedVendorId.toString());
            response = response && singleResponse;
        }
        return response;
	}

}
