package com.apple.transporter.iris.asc.model;

/**
 * The request document that creates a build delivery file.
 */
public class BuildDeliveryFileCreateRequest {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BuildDeliveryFileCreateRequest() {
    }

}
