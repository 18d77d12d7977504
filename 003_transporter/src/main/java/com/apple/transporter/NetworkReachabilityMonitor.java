/*
 * Tracks network reachability in a single process-wide instance that is fed by notifications.
 * After start() registers it with the default notification center under NOTIFICATION_NAME, each
 * notification whose object names a NetworkReachability constant updates the stored state. That
 * update wakes threads blocked in waitForReachabilityWithTimeout. All reads, writes and waits
 * synchronize on the shared instance, which is also the monitor used for wait and notifyAll.
 */
package com.apple.transporter;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.foundation.NotificationObserver;

public class NetworkReachabilityMonitor implements NotificationObserver {
    public static final String NOTIFICATION_NAME = "NetworkReachabilityStatus";

    private static final NetworkReachabilityMonitor SharedInstance = new NetworkReachabilityMonitor();

    private NetworkReachabilityMonitor() {}
    /**
     * Starts as REACHABLE, so callers go ahead until a notification reports otherwise.
     */
    private NetworkReachability reachability = NetworkReachability.REACHABLE;
    /**
     * Guards start and stop, so repeated calls add or remove the observer only once.
     */
    private boolean observing = false;

    public synchronized void handleNotification(Notification notification) {
        Object obj = notification.getObject();
        if (obj == null) {
            Logger.error("Notification's object cannot be null");
            return;
        }
        if (obj instanceof String) {
            try {
                String value = (String)obj;
                // valueOf is case-sensitive and accepts only the exact text REACHABLE or
                // UNREACHABLE; any other string throws, is logged below, and leaves the state
                // unchanged.
                NetworkReachability newValue = NetworkReachability.valueOf(value);
                if (newValue != this.reachability) {
                    this.reachability = newValue;
                    // Waiters are woken only on an actual change, so a repeated UNREACHABLE
                    // notification leaves them asleep until their timeout.
                    this.notifyAll();
                }
            } catch (IllegalArgumentException iax) {
                Logger.error(iax.getMessage());
            }
        } else {
            Logger.error("Notification's object should be a string");
        }
    }

    private synchronized void startObserving() {
        if (!this.observing) {
            NotificationCenter.defaultCenter().addObserver(this, NOTIFICATION_NAME, null);
            this.observing = true;
        }
    }

    private synchronized void stopObserving() {
        if (this.observing) {
            NotificationCenter.defaultCenter().removeObserver(this, NOTIFICATION_NAME, null);
            this.observing = false;
        }
    }

    public static NetworkReachability reachability() {
        synchronized (SharedInstance) {
            return SharedInstance.reachability;
        }
    }

    public static void start() {
        SharedInstance.startObserving();
    }

    public static void stop() {
        SharedInstance.stopObserving();
    }

    public class WaitResult {
        public final NetworkReachability reachability;
        public final boolean didWait;

        private WaitResult(NetworkReachability reachability, boolean didWait) {
            this.reachability = reachability;
            this.didWait = didWait;
        }
    }

    /**
     * Returns at once with didWait false when reachable. Otherwise it blocks up to sleepTimeMS,
     * releasing the lock so handleNotification can run. It then reports the state at wakeup with
     * didWait true, even if the state is still UNREACHABLE after a timeout. A value of 0 waits
     * until notified.
     */
    public static WaitResult waitForReachabilityWithTimeout(int sleepTimeMS) {
        synchronized (SharedInstance) {
            NetworkReachability value = SharedInstance.reachability;
            if (value.isReachable()) {
                return SharedInstance.new WaitResult(value, false);
            }
            try {
                SharedInstance.wait(sleepTimeMS);
            } catch (InterruptedException iax) {
                // an interrupted wait just reports the current reachability
            }
            return SharedInstance.new WaitResult(SharedInstance.reachability, true);
        }
    }
}
