package com.apple.transporter.iris.asc.model;

/**
 * The request document that creates a review submission.
 */
public class ReviewSubmissionCreateRequest {
    /**
     * Declares no properties, so serializing it writes no fields of its own.
     */
    public ReviewSubmissionCreateRequest() {
    }

}
