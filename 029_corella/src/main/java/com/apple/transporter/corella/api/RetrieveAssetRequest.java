package com.apple.transporter.corella.api;

import java.nio.file.Path;
import java.util.Set;

/**
 * These parameters will be used by the RetrieveAssetService to request asset download instructions.
 *
 *
 */
public class RetrieveAssetRequest {

    /**
     * The type of the asset we want to retrieve
     */
    public AssetType assetType;

    /**
     * The identifiers set by the vendor representing the assets we want to retrieve
     */
    public Set<String> vendorIdentifiers;

    /**
     * The Apple identifiers representing the assets we want to retrieve
     */
    public Set<String> publicIdentifiers;

    /**
     * The location where the asset should be retrieved to
     */
    public Path destinationPath;

    /**
     * Flag indicating whether to download the cover art along with the asset
     */
    public boolean includeCoverArt;

    /**
     * Checks the validity of the provided data.
     *
     * For each issue found, an error is added to a RequestValidationException, which is thrown if any issues exist.
     */
    public void validate() throws RequestValidationException {

        // All problems are gathered into one exception instead of failing on the first.
        RequestValidationException ex = new RequestValidationException("RetrieveAssetRequest has errors.");

        if (null == assetType) {
            ex.addError("The asset type was not provided.");
        }

        // Exactly one of the two identifier sets must be non-empty; supplying values in both is
        // rejected.
        if (null != vendorIdentifiers && null != publicIdentifiers) {
            if (vendorIdentifiers.size() > 0 && publicIdentifiers.size() > 0) {
                ex.addError("Both vendor identifiers and public identifiers have values, provide only one.");
            }
            else if (vendorIdentifiers.isEmpty() && publicIdentifiers.isEmpty()) {
                ex.addError("Neither vendor identifiers nor public identifiers were provided.");
            }
        } else if (null != vendorIdentifiers) {
            if (vendorIdentifiers.isEmpty()) {
                ex.addError("The list of vendor identifiers provided is empty.");
            }
        } else if (null != publicIdentifiers) {
            if (publicIdentifiers.isEmpty()) {
                ex.addError("The list of public identifiers provided is empty.");
            }
        } else {
            ex.addError("Neither vendor identifiers nor public identifiers were provided.");
        }

        if (null == destinationPath) {
            ex.addError("The destination path has not been specified.");
        }
        if (ex.hasErrors()) {
            throw ex;
        }
    }
}
