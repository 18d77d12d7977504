package com.apple.transporter.iris.corella.model;

/**
 * One audiobook.
 */
public class AudiobookResponse {
}
