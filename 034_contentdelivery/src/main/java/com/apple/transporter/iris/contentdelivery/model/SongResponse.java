package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single Song resource.
 */
public class SongResponse {
}
