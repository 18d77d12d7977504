package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single Audiobook resource.
 */
public class AudiobookResponse {
}
