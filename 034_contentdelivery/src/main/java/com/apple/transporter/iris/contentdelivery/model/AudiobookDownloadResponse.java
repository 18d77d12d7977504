package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single AudiobookDownload resource.
 */
public class AudiobookDownloadResponse {
}
