package com.apple.transporter.iris.asc.model;

/**
 * A single build delivery file resource.
 */
public class BuildDeliveryFileResponse {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BuildDeliveryFileResponse() {
    }

}
