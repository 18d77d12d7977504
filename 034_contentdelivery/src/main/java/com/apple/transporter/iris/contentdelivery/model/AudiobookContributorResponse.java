package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single AudiobookContributor resource.
 */
public class AudiobookContributorResponse {
}
