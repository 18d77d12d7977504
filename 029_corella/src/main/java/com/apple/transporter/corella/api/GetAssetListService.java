package com.apple.transporter.corella.api;

import javax.annotation.Nonnull;

/**
 * The service that retrieves lists of asset metadata.
 *
 */
public interface GetAssetListService {

    /**
     * Executes one or more operations on the Corella REST service.
     * @param request A set of properties configuring the GetAssetList request. Each property contains a value
     *        which determines behavior or limits the scope of the request.
     *
     * @return true if no error was encountered during execution.
     *
     * @throws Exception Throws if any errors are encountered during execution.
     */
    boolean execute(@Nonnull GetAssetListRequest request) throws Exception;
}
