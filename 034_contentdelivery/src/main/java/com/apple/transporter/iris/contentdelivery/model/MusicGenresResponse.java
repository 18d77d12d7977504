package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a list of MusicGenre resources.
 */
public class MusicGenresResponse {
}
