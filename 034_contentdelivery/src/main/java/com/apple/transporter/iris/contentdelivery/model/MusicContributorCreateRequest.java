package com.apple.transporter.iris.contentdelivery.model;

/**
 * The request body to create a music contributor.
 */
public class MusicContributorCreateRequest {
}
