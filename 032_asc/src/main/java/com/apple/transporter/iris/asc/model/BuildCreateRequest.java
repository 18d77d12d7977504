package com.apple.transporter.iris.asc.model;

/**
 * The request document that creates a build.
 */
public class BuildCreateRequest {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BuildCreateRequest() {
    }

}
