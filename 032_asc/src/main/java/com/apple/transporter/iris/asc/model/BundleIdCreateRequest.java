package com.apple.transporter.iris.asc.model;

/**
 * The request document that registers a bundle id.
 */
public class BundleIdCreateRequest {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BundleIdCreateRequest() {
    }

}
