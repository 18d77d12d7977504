package com.apple.transporter.iris.asc.model;

/**
 * A page of pre-release version resources without included resources.
 */
public class PreReleaseVersionsWithoutIncludesResponse {
    /**
     * Declares no properties, so with the client's mapper every field of an incoming document is
     * ignored.
     */
    public PreReleaseVersionsWithoutIncludesResponse() {
    }

}
