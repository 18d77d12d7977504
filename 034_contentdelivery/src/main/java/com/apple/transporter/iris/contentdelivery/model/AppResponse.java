package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single App resource.
 */
public class AppResponse {
}
