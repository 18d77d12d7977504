package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a list of MusicContributor resources.
 */
public class MusicContributorsResponse {
}
