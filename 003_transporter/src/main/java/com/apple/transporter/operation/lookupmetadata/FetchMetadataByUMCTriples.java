/*
 * Looks up metadata for a batch of UMC triples, each built from the catalog, content and variant
 * IDs found at the same index of three parallel lists. The constructor rejects empty or mismatched
 * lists. fetchMetadata sends every triple in one retried call and passes the reply to
 * checkMetadataResponse as a UMC triple lookup.
 */
package com.apple.transporter.operation.lookupmetadata;

import com.apple.transporter.WebService;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.params.api.ParamCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FetchMetadataByUMCTriples extends MetadataFetcher {
    private final List<String> catalogIds;
    private final List<String> contentIds;
    private final List<String> variantIds;

    FetchMetadataByUMCTriples(final String logMessage, final WebService service, final List<String> catalogIds, final List<String> contentIds, final List<String> variantIds) {
        super(logMessage, service);

        this.catalogIds = ParamCheck.requireNonNullNonEmpty(catalogIds, "catalogIds");
        this.contentIds = ParamCheck.requireNonNullNonEmpty(contentIds, "contentIds");
        this.variantIds = ParamCheck.requireNonNullNonEmpty(variantIds, "variantIds");

        // Equal sizes keep the lists aligned, since the loop below indexes all three lists using
        // the size of catalogIds as its bound.
        ParamCheck.requireTrue(catalogIds.size() == contentIds.size() && contentIds.size() == variantIds.size(), "An invalid UMC Triple was specified");
    }

    @Override
    public boolean fetchMetadata() {
        final Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry( new WebServiceInvoker.Invocation<Map<String, Object>>() {
            public void setNetworkIsReachable(boolean isReachable) {
            }

            @Override
            public Map<String, Object> invoke() {
                List<Map<String, String>> args = new ArrayList<>();

                for (int i = 0; i < catalogIds.size(); i++) {
                    // For example, lists [c1, c2], [k1, k2] and [v1, v2] give two maps, the first
                    // being {UMCCatalogId=c1, UMCContentId=k1, UMCVariantId=v1}; Map.of throws if
                    // any ID is null.
                    Map<String, String> triple = Map.of("UMCCatalogId", catalogIds.get(i), "UMCContentId", contentIds.get(i),
                            "UMCVariantId", variantIds.get(i));

                    args.add(triple);
                }

                return service.lookupMetadataUMCTriples(args);
            }
        });

        return checkMetadataResponse(returnValue, LookupType.UmcTriple);
   }
}
