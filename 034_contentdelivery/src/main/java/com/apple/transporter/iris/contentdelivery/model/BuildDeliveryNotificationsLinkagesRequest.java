package com.apple.transporter.iris.contentdelivery.model;

/**
 * The delivery notifications of a build, by type and id.
 */
public class BuildDeliveryNotificationsLinkagesRequest {
}
