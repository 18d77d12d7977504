package com.apple.transporter.iris.asc.model;

/**
 * The request document that updates a build delivery file.
 */
public class BuildDeliveryFileUpdateRequest {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BuildDeliveryFileUpdateRequest() {
    }

}
