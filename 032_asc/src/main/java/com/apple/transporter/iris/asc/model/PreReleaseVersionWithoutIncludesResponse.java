package com.apple.transporter.iris.asc.model;

/**
 * A single pre-release version resource without included resources.
 */
public class PreReleaseVersionWithoutIncludesResponse {
    /**
     * Declares no properties, so with the client's mapper every field of an incoming document is
     * ignored.
     */
    public PreReleaseVersionWithoutIncludesResponse() {
    }

}
