package com.apple.transporter.iris.contentdelivery.model;

/**
 * The request body to update an album.
 */
public class AlbumUpdateRequest {
}
