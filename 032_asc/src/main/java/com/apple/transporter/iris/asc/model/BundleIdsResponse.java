package com.apple.transporter.iris.asc.model;

/**
 * A page of bundle id resources.
 */
public class BundleIdsResponse {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BundleIdsResponse() {
    }

}
