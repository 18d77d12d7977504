package com.apple.transporter.iris.asc.backgroundassets.model;

/**
 * The request document that updates a background asset.
 */
public class BackgroundAssetUpdateRequest {
    /**
     * Declares no properties, so an instance carries no update fields.
     */
    public BackgroundAssetUpdateRequest() {
    }

}
