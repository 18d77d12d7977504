/*
 * Combines publication asset package generation and upload into one mode by handing both
 * operations to the composite base class.
 */
package com.apple.transporter.operation;

import com.apple.transporter.WebService;

public class GeneratePublicationAssetPackagesAndUpload extends AndUploadCompositeOperation
{
    // ================================================================================================
    //  Class Constants
    // ================================================================================================

    public static final String MODE_VALUE = "generatePublicationAssetPackagesAndUpload";

    // ================================================================================================
    //  Implementation
    // ================================================================================================

    public GeneratePublicationAssetPackagesAndUpload(WebService wsService)
    {
        // Both sub-operations are built on the caller's web service instance, so each uses the
        // same service as the composite.
        super(wsService, new GeneratePublicationAssetPackages(wsService), new com.apple.transporter.operation.Upload(wsService));
    }
}
