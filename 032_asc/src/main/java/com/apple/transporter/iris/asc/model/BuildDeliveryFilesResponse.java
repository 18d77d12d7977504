package com.apple.transporter.iris.asc.model;

/**
 * A page of build delivery file resources.
 */
public class BuildDeliveryFilesResponse {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BuildDeliveryFilesResponse() {
    }

}
