package com.apple.transporter.iris.asc.model;

/**
 * A page of review submission item resources.
 */
public class ReviewSubmissionItemsResponse {
    /**
     * Declares no properties, so with the client's mapper every field of an incoming document is
     * ignored.
     */
    public ReviewSubmissionItemsResponse() {
    }

}
