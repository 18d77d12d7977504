package com.apple.transporter.iris.asc.model;

/**
 * The request document that updates a review submission.
 */
public class ReviewSubmissionUpdateRequest {
    /**
     * Declares no properties, so serializing it writes no fields of its own.
     */
    public ReviewSubmissionUpdateRequest() {
    }

}
