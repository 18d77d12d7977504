package com.apple.transporter.iris.asc.model;

/**
 * A page of build resources.
 */
public class BuildsResponse {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BuildsResponse() {
    }

}
