package com.apple.transporter.iris.asc.backgroundassets.model;

/**
 * The linkages of the upload files of a background asset version.
 */
public class BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse {
    /**
     * The class declares no fields, so instances carry no data.
     */
    public BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse() {
    }

}
