package com.apple.transporter.corella.api;

import java.nio.file.Path;
import java.time.OffsetDateTime;

/**
 * These parameters will be used by the GetAssetListService to request asset metadata within a date range.
 *
 */
public class GetAssetListRequest {

    /**
     * The type of asset requested
     */
    public AssetType assetType;

    /**
     * The start date of the date range with which to search for assets
     */
    public OffsetDateTime startDate;

    /**
     * The end date of the date range with which to search for assets
     */
    public OffsetDateTime endDate;

    /**
     * Absolute path to the JSON file which will contain the list of assetInfos returned by
     * the GetAssetList service
     */
    public Path jsonFile;

    /**
     * Checks the validity of the provided data.
     *
     * For each issue found, an error is added to a RequestValidationException, which is thrown if any issues exist.
     */
    public void validate() throws RequestValidationException {
        // Errors are collected before anything is thrown so one call reports every problem at
        // once.
        RequestValidationException ex = new RequestValidationException("GetAssetListRequest has errors.");
        if (null == assetType) {
            ex.addError("The asset type was not provided.");
        }

        // The end date is optional; the order check runs only when both dates are present.
        if (null == startDate) {
            ex.addError("The start date was not provided.");
        } else if (null != endDate && endDate.isBefore(startDate)) {
            ex.addError("The end date is before the start date.");
        }
        // Nothing is checked about jsonFile, so a null path passes validation here.
        if (ex.hasErrors()) {
            throw ex;
        }
    }
}
