package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single MusicContributorLocalization resource.
 */
public class MusicContributorLocalizationResponse {
}
