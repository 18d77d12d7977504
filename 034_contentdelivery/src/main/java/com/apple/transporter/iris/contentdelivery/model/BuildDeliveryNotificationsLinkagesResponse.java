package com.apple.transporter.iris.contentdelivery.model;

/**
 * The delivery notifications linked to a build, by type and id.
 */
public class BuildDeliveryNotificationsLinkagesResponse {
}
