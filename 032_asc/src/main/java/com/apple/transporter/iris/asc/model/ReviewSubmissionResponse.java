package com.apple.transporter.iris.asc.model;

/**
 * A single review submission resource.
 */
public class ReviewSubmissionResponse {
    /**
     * Declares no properties, so with the client's mapper every field of an incoming document is
     * ignored.
     */
    public ReviewSubmissionResponse() {
    }

}
