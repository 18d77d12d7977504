package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single Provider resource.
 */
public class ProviderResponse {
}
