package com.apple.transporter.iris.asc.backgroundassets.model;

/**
 * The linkages of the versions of a background asset.
 */
public class BackgroundAssetVersionsLinkagesResponse {
    /**
     * It declares no fields, so an instance carries no data of its own.
     */
    public BackgroundAssetVersionsLinkagesResponse() {
    }

}
