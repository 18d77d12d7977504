package com.apple.transporter.iris.asc.model;

/**
 * A page of build resources without included resources.
 */
public class BuildsWithoutIncludesResponse {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BuildsWithoutIncludesResponse() {
    }

}
