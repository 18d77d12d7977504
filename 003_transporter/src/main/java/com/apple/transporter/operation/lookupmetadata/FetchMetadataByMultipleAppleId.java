/*
 * Looks up metadata for several Apple IDs in one web service call made through the retrying
 * invoker. The inherited checkMetadataResponse then judges the reply as an Apple ID lookup, and
 * its verdict is returned.
 */
package com.apple.transporter.operation.lookupmetadata;

import com.apple.transporter.WebService;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;

import java.util.Map;

public class FetchMetadataByMultipleAppleId extends MetadataFetcher {
    private final String appleIds;

    public FetchMetadataByMultipleAppleId(final String logMessage, final WebService service, final String appleIds) {
        super(logMessage, service);
        this.appleIds = appleIds;
    }

    @Override
    public boolean fetchMetadata() {
        final Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry( new WebServiceInvoker.Invocation<Map<String, Object>>() {
            public void setNetworkIsReachable(boolean isReachable) {
            }

            @Override
            public Map<String, Object> invoke() {
                // The whole string is sent as given; it is neither split nor checked here.
                return service.lookupMetadataAppleIds(appleIds);
            }
        });

        return checkMetadataResponse(returnValue, LookupType.AppleId);
    }
}
