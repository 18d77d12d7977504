package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a list of Song resources.
 */
public class SongsResponse {
}
