package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single SongTranslation resource.
 */
public class SongTranslationResponse {
}
