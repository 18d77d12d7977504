package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single Album resource.
 */
public class AlbumResponse {
}
