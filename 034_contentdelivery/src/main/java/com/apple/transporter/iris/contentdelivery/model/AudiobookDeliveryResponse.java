package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a single AudiobookDelivery resource.
 */
public class AudiobookDeliveryResponse {
}
