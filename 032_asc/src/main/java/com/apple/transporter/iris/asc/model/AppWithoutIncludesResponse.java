package com.apple.transporter.iris.asc.model;

/**
 * A single app resource.
 */
public class AppWithoutIncludesResponse {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public AppWithoutIncludesResponse() {
    }

}
