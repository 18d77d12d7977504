package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a list of AudiobookContributor resources.
 */
public class AudiobookContributorsResponse {
}
