package com.apple.transporter.iris.contentdelivery.model;

/**
 * An audiobook manifest in the W3C Audiobooks format, kept as the members the server sent.
 */
public class W3Audiobook {
}
