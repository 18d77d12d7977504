/*
 * Observer callback contract; METHOD_NAME is the name looked up by reflection.
 */
package com.apple.transporter.foundation;

public interface NotificationObserver {

    public static final String METHOD_NAME = "handleNotification";
    
    public void handleNotification(Notification notification);
}
