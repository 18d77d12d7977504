package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single Contributor resource.
 */
public class ContributorResponse {
}
