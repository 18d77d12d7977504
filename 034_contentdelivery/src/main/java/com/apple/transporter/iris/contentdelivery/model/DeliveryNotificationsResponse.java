package com.apple.transporter.iris.contentdelivery.model;

/**
 * A response that contains a list of DeliveryNotification resources.
 */
public class DeliveryNotificationsResponse {
}
