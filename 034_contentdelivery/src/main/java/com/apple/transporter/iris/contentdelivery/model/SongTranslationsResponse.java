package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a list of SongTranslation resources.
 */
public class SongTranslationsResponse {
}
