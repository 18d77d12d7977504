package com.apple.transporter.iris.asc.backgroundassets.model;

/**
 * A single internal beta release of a background asset version.
 */
public class BackgroundAssetVersionInternalBetaReleaseResponse {
    /**
     * It declares no fields, so an instance carries no data of its own.
     */
    public BackgroundAssetVersionInternalBetaReleaseResponse() {
    }

}
