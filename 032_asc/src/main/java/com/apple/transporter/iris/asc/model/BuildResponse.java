package com.apple.transporter.iris.asc.model;

/**
 * A single build resource.
 */
public class BuildResponse {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BuildResponse() {
    }

}
