package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a list of AudiobookDelivery resources.
 */
public class AudiobookDeliveriesResponse {
}
