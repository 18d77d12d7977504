package com.apple.transporter.iris.asc.model;

/**
 * A page of pre-release version resources.
 */
public class PreReleaseVersionsResponse {
    /**
     * Declares no properties, so with the client's mapper every field of an incoming document is
     * ignored.
     */
    public PreReleaseVersionsResponse() {
    }

}
