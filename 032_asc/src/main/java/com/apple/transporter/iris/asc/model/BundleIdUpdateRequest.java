package com.apple.transporter.iris.asc.model;

/**
 * The request document that updates a bundle id.
 */
public class BundleIdUpdateRequest {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BundleIdUpdateRequest() {
    }

}
