package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a list of Album resources.
 */
public class AlbumsResponse {
}
