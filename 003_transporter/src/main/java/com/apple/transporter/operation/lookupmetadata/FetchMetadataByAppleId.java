/*
 * Looks up metadata for one Apple ID by handing the stored ID to the inherited
 * fetchMetadataForAppleId and returning its boolean result.
 */
package com.apple.transporter.operation.lookupmetadata;

import com.apple.transporter.WebService;

public class FetchMetadataByAppleId extends MetadataFetcher {
    private final String appleId;

    public FetchMetadataByAppleId(final String logMessage, final WebService service, final String appleId) {
        super(logMessage, service);
        this.appleId = appleId;
    }

    @Override
    public boolean fetchMetadata() {
        return fetchMetadataForAppleId(appleId);
    }
}
