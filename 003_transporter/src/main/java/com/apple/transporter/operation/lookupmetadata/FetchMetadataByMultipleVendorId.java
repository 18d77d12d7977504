/*
 * Looks up metadata for several vendor IDs in one web service call made through the retrying
 * invoker. The inherited checkMetadataResponse then judges the reply as a vendor ID lookup, and
 * its verdict is returned.
 */
package com.apple.transporter.operation.lookupmetadata;

import com.apple.transporter.WebService;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;

import java.util.Map;

public class FetchMetadataByMultipleVendorId extends MetadataFetcher {
    private final String vendorIds;

    /**
     * This constructor is package-private, so only classes in this package can create this
     * fetcher; the ID string is stored unchanged.
     */
    FetchMetadataByMultipleVendorId(final String logMessage, final WebService service, final String vendorIds) {
        super(logMessage, service);
        this.vendorIds = vendorIds;
    }

    @Override
    public boolean fetchMetadata() {
        final Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry( new WebServiceInvoker.Invocation<Map<String, Object>>() {
            public void setNetworkIsReachable(boolean isReachable) {
            }

            @Override
            public Map<String, Object> invoke() {
                return service.lookupMetadataVendorIds(vendorIds);
            }
        });

        return checkMetadataResponse(returnValue, LookupType.VendorId);
    }
}
