package com.apple.transporter.iris.asc.backgroundassets.model;

/**
 * The linkages of the background assets of an app.
 */
public class AppBackgroundAssetsLinkagesResponse {
    /**
     * Declares no properties, so no field of the JSON is bound to it.
     */
    public AppBackgroundAssetsLinkagesResponse() {
    }

}
