package com.apple.transporter.iris.asc.model;

/**
 * A page of delivery notification resources.
 */
public class DeliveryNotificationsResponse {
    /**
     * Declares no properties, so with the client's mapper every field of an incoming document is
     * ignored.
     */
    public DeliveryNotificationsResponse() {
    }

}
