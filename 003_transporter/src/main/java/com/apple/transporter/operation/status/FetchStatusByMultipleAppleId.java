/*
 * Fetches upload status for several Apple ids in two steps. One web-service call, retried through
 * the shared invoker, sends the raw appleIds string and returns a map. The ids the server parsed
 * from that string are then looked up one by one with the inherited fetchStatusForAppleId.
 */
package com.apple.transporter.operation.status;

import com.apple.transporter.Application;
import com.apple.transporter.WebService;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;

import java.util.Map;

/**
 * Fetches the status given multiple Apple ids.
 *
 */
public class FetchStatusByMultipleAppleId extends StatusFetcher {
	private final String appleIds;
	
	 FetchStatusByMultipleAppleId(boolean shouldReturnStateIDs, String logMessage, boolean isStatusAllRequest, WebService svc, String appleIds) {
		super(shouldReturnStateIDs, logMessage, isStatusAllRequest, svc);
		this.appleIds = appleIds;
	}

	@Override
	public boolean fetchStatus() {
		@SuppressWarnings("unchecked")
		Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
            public void setNetworkIsReachable(boolean isReachable) {}

            @Override public Map<String, Object> invoke() {
            	return service.uploadStatusAppleIds(appleIds, Application.shouldHidePassword());
            }
        });
		if (!checkServerResponse(returnValue)) {
			return false;
		}
		// The map key is taken from the AppleIdsKey system property. A missing key or an unset
		// property gives null here and is reported as a failure.
		Object[] parsedAppleIds = (Object[])returnValue.get(System.getProperty("AppleIdsKey"));
		if (parsedAppleIds == null) {
			logErrorMessage("Unable to get the upload status.");
			return false;
		}
		boolean response = true;
        // Every id is queried even after an earlier one fails, because singleResponse is computed
        // before the &&. The result is true only if all succeed, and an empty array returns true.
        for (Object parsedAppleId : parsedAppleIds) {
            boolean singleResponse = fetchStatusForAppleId(parsedAppleId.toString());
            response = response && singleResponse;
        }
        return response;
	}

}
