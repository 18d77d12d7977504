package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a list of MusicContributorLocalization resources.
 */
public class MusicContributorLocalizationsResponse {
}
