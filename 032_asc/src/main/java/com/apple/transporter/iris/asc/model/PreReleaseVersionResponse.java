package com.apple.transporter.iris.asc.model;

/**
 * A single pre-release version resource.
 */
public class PreReleaseVersionResponse {
    /**
     * Declares no properties, so with the client's mapper every field of an incoming document is
     * ignored.
     */
    public PreReleaseVersionResponse() {
    }

}
