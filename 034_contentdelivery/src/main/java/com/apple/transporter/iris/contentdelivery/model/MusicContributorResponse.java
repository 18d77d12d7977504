package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single MusicContributor resource.
 */
public class MusicContributorResponse {
}
