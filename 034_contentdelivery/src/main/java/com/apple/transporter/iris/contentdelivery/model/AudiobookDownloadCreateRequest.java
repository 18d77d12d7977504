package com.apple.transporter.iris.contentdelivery.model;

/**
 * The request body to create an audiobook download.
 */
public class AudiobookDownloadCreateRequest {
}
