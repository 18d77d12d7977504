package com.apple.transporter.iris.asc.model;

/**
 * A single app availability resource.
 */
public class AppAvailabilityResponse {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public AppAvailabilityResponse() {
    }

}
