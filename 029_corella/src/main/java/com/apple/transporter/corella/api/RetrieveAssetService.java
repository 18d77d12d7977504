package com.apple.transporter.corella.api;

import javax.annotation.Nonnull;

/**
 * The service that retrieves instructions for downloading assets.
 *
 */
public interface RetrieveAssetService {

    /**
     * Executes one or more operations on the Corella REST service.
     *
     * @param request A set of properties configuring the RetrieveAssetInfos request. Each property contains a
     *                value which determines behavior or limits the scope of the request.
     *
     * @return true if the request succeeded, false otherwise.
     *
     * @throws Exception Throws if any errors are encountered during execution.
     */
    boolean execute(@Nonnull RetrieveAssetRequest request) throws Exception;
}
