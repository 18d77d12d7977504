package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a list of Audiobook resources.
 */
public class AudiobooksResponse {
}
