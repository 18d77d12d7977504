package com.apple.transporter.iris.asc.backgroundassets.model;

/**
 * A page of app resources.
 */
public class AppsResponse {
    /**
     * Declares no properties, so it holds none of the page's content.
     */
    public AppsResponse() {
    }

}
