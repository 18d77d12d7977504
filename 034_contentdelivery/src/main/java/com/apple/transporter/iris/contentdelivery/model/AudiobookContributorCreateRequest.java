package com.apple.transporter.iris.contentdelivery.model;

/**
 * The request body to create an audiobook contributor.
 */
public class AudiobookContributorCreateRequest {
}
