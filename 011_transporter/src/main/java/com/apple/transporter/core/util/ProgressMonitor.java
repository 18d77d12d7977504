package com.apple.transporter.core.util;

import com.apple.transporter.core.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Class provides the means  of monitoring an object that can abort another object if no heartbeat is received
 */
public class ProgressMonitor {
    /**
     * By default, the maximum amount of time that can occur between heartbeats -- 10min by default.
     * It can be overridden by system property com.apple.transporter.DefaultMaximumHeartbeatInterlude as a long
     */
    public static long DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE = 10*60*1000;
    static {
        final String defaultInterlude = System.getProperty("com.apple.transporter.DefaultMaximumHeartbeatInterlude");
        if(defaultInterlude != null) {
            try {
                // An unparsable property value is ignored and the default stays.
                DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE = Long.parseLong(defaultInterlude);
            } catch(Exception e) { }
        }
    }

    /**
     * A static member Map maintains a reference to all Monitorable items and their statistics
     */
    private static final Map<Monitorable, Stats> monitorables = new HashMap<Monitorable, Stats>();
    static {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // A non-positive default disables the monitor loop for the whole JVM, because it
                // is read once when the thread starts.
                if(DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE > 0) {
                    runLoop();
                }
            }
        };
        final Thread thread = new Thread(r);
        thread.setName("transporter.ProgressMonitor");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * An interface that provides a means by which monitorable objects can be destroyed
     */
    public interface Monitorable {
        public void abort();
    }

    /**
     * A class for providing individual statistics for each class
     */
    private static class Stats {
        long interlude;
        long lastHearbeat;

        private Stats(long interlude) {
            this.interlude = interlude;
            this.lastHearbeat = System.currentTimeMillis();
        }
    }

    private static void runLoop() {
        while(true) {
            try {
                long sleepDuration = DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE;
                // lock monitorable map
                // check each object
                // if interlude exceeds max
                // abort obejct
                // if interlude doesn't exceed max, but is smaller than sleep duration, reduce sleep duration to shortest interlude
                // wait until beat occurs again)
                final long now = System.currentTimeMillis();

                synchronized(monitorables) {
                    for(final Monitorable monitorable : monitorables.keySet()) {
                        final Stats stats = monitorables.get(monitorable);

                        // Overdue objects are aborted while the map lock is held, so abort runs
                        // with monitorables locked.
                        if(now - stats.lastHearbeat > stats.interlude) {
                            monitorable.abort();
                            // Removing during iteration over keySet makes the next iteration step
                            // throw ConcurrentModificationException, which the catch logs and the
                            // loop retries.
                            stopMonitoring(monitorable);
                        } else {
                            // Sleeps only until the earliest next deadline, e.g. a last beat at
                            // 1000 ms with a 5000 ms interlude at now 3000 gives 3000 ms.
                            sleepDuration = Math.min(sleepDuration, (stats.lastHearbeat + stats.interlude) - now);
                        }
                    }
                }

                Thread.sleep(sleepDuration);
            } catch(Exception e) {
                Logger.debug("Encountered error while executing ProgressMonitor loop", e);
            }
        }
    }

    /**
     * Monitor the provided object by evaluating the DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE time
     * against the interlude between call to {@link #heartbeat(Monitorable)}
     * @param monitorable the object that needs to issue consistent heartbeats
     */
    public static void monitor (final Monitorable monitorable) {
        monitor(monitorable, DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE);
    }

    /**
     * Monitor the provided object by evaluating the max interlude time against the interlude between call to {@link #heartbeat(Monitorable)}
     * @param monitorable the object that needs to issue consistent heartbeats
     * @param maxInterlude the maximum time expected between heartbeats
     */
    public static void monitor (final Monitorable monitorable, final long maxInterlude) {
        synchronized(monitorables) {
            // Registering an object again keeps its original interlude and last heartbeat.
            if(monitorables.get(monitorable)==null) {
                final Stats stats = new Stats(maxInterlude);
                monitorables.put(monitorable, stats);
            }
        }
    }

    /**
     * Stop monitoring the object. Thread safe: call this within the abort() method if the provided monitoring object
     * had a means other than through abort() of stopping -- like an exit() call.
     * @param monitorable the object that was once provided to #monitor(Monitorable) or #monitor(Monitorable, long))
     */
    public static void stopMonitoring (final Monitorable monitorable) {
        synchronized(monitorables) {
            if(monitorables.get(monitorable)!=null) {
                monitorables.remove(monitorable);
            }
        }
    }

    /**
     * Invoke a hearbeat to the monitor
     * @param monitorable the object that issues consistent heartbeats
     */
    public static void heartbeat(Monitorable monitorable) {
        synchronized(monitorables) {
            final Stats stats = monitorables.get(monitorable);

            // Heartbeats for objects that are not monitored are ignored.
            if(stats != null) {
                stats.lastHearbeat = System.currentTimeMillis();
            }
        }
    }
}
