package com.apple.transporter.iris.asc.model;

/**
 * The linkages of the delivery notifications of a build, as sent.
 */
public class BuildDeliveryNotificationsLinkagesRequest {
    /**
     * Declares no fields, so an instance holds no values of its own.
     */
    public BuildDeliveryNotificationsLinkagesRequest() {
    }

}
