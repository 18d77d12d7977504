package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single MusicProvider resource.
 */
public class MusicProviderResponse {
}
