package com.apple.transporter.core.net;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.foundation.NotificationObserver;

/**
 * Monitors the Network reachability of the transporter client tool.
 */
public class NetworkReachabilityMonitor implements NotificationObserver {

    /** The notification name. */
    public static final String NOTIFICATION_NAME = "NetworkReachabilityStatus";

    /**
     * didWait is true only when the network was unreachable at the start of the call.
     */
    public class WaitResult {
        public final NetworkReachability reachability;
        public final boolean didWait;
        private WaitResult(NetworkReachability reachability, boolean didWait) {
            this.reachability = reachability;
            this.didWait = didWait;
        }
    }

    /** Single instance */
    private final static NetworkReachabilityMonitor SharedInstance = new NetworkReachabilityMonitor();

    /** The current reachability for the network. */
    private NetworkReachability reachability = NetworkReachability.REACHABLE;

    /** Is this instance observing notifications. */
    private boolean observing = false;

    private NetworkReachabilityMonitor() {
    }

    /**
     * Handles a notification for the {@link NetworkReachabilityMonitor#NOTIFICATION_NAME}. The object value must be a String
     * that is either "REACHABLE" or "UNREACHABLE". If the network reachability status for this client
     * has changed, all of the threads waiting for reachability will be notified.
     *
     * @param notification The notification for the network reachability status change.
     */
    @Override
    public synchronized void handleNotification(Notification notification) {
        Object obj = notification.getObject();
        if (obj == null) {
            Logger.error("Notification's object cannot be null");
            return;
        }
        if (obj instanceof String) {
            try {
                String value = (String)obj;
                NetworkReachability newValue = NetworkReachability.valueOf(value);
                if (newValue != this.reachability) {
                    this.reachability = newValue;
                    this.notifyAll();
                }
            } catch (IllegalArgumentException iax) {
                Logger.error(iax.getMessage());
            }
        } else {
            Logger.error("Notification's object should be a string");
        }
    }

    /**
     * Idempotent: observing twice registers only one observer.
     */
    private synchronized void startObserving() {
        if (!this.observing) {
            NotificationCenter.defaultCenter().addObserver(this, NetworkReachabilityMonitor.NOTIFICATION_NAME, null);
            this.observing = true;
        }
    }
    private synchronized void stopObserving() {
        if (this.observing) {
            NotificationCenter.defaultCenter().removeObserver(this, NetworkReachabilityMonitor.NOTIFICATION_NAME, null);
            this.observing = false;
        }
    }

    /** Get the current network reachability value. */
    public static NetworkReachability reachability() {
        // Locks the shared instance so the read sees values set under the same lock by
        // handleNotification.
        synchronized (NetworkReachabilityMonitor.SharedInstance) {
            return NetworkReachabilityMonitor.SharedInstance.reachability;
        }
    }
    /** Starts monitoring the network reachability status. */
    public static void start() { NetworkReachabilityMonitor.SharedInstance.startObserving(); };
    /** Stops monitoring the network reachability status. */
    public static void stop() { NetworkReachabilityMonitor.SharedInstance.stopObserving(); };

    /**
     * Waits for the network to be reachable
     * @param sleepTimeMS The number of milliseconds to wait for network reachability.
     * @return A {@link WaitResult} with the reachability after the check; didWait is true if the network was unreachable at the start of the call.
     */
    public static WaitResult waitForReachabilityWithTimeout(long sleepTimeMS) {
        // Waits at most once; on timeout, a spurious wakeup or an interrupt it returns whatever
        // value is current, which may still be UNREACHABLE.
        synchronized (NetworkReachabilityMonitor.SharedInstance) {
            NetworkReachability value = NetworkReachabilityMonitor.SharedInstance.reachability;
            if (value.isReachable()) {
                return NetworkReachabilityMonitor.SharedInstance.new WaitResult(value, false);
            }
            try {
                NetworkReachabilityMonitor.SharedInstance.wait(sleepTimeMS);
            } catch (InterruptedException iox) { }
            return NetworkReachabilityMonitor.SharedInstance.new WaitResult(NetworkReachabilityMonitor.SharedInstance.reachability, true);
        }
    }
}
