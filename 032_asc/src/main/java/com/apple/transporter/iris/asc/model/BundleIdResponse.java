package com.apple.transporter.iris.asc.model;

/**
 * A single bundle id resource.
 */
public class BundleIdResponse {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BundleIdResponse() {
    }

}
