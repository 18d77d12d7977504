/*
 * Looks up metadata for one vendor ID by passing the stored ID to the inherited
 * fetchMetadataForVendorId and returning its boolean result.
 */
package com.apple.transporter.operation.lookupmetadata;

import com.apple.transporter.WebService;

public class FetchMetadataByVendorId extends MetadataFetcher {
    private final String vendorId;

    public FetchMetadataByVendorId(final String logMessage, final WebService service, final String vendorId) {
        super(logMessage, service);
        this.vendorId = vendorId;
    }

    @Override
    public boolean fetchMetadata() {
        return fetchMetadataForVendorId(vendorId);
    }
}
