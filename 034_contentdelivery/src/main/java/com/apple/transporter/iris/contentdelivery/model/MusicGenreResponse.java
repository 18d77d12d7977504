package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single MusicGenre resource.
 */
public class MusicGenreResponse {
}
