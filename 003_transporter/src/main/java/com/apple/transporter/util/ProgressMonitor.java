package com.apple.transporter.util;

import com.apple.transporter.core.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Used to ensure that certain "Monitorable" objects are taking action and not
 * "locking up".
 */
public class ProgressMonitor {

	/**
	 * Default maximum interlude before any monitored threads are aborted.
	 */
	public static long DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE = 10 * 60 * 1000;

	/**
	 * Interface for objects that supply a heartbeat. Included in the interface
	 * is a method required in order to force the completion or materialization
	 * (ie the end of life) of the instance.
	 */
	public interface Monitorable {
		/**
		 * Called on the monitor thread while it holds the monitorables lock. It must return
		 * promptly and must not wait on threads that call monitor, heartbeat or stopMonitoring.
		 */
		public void abort();
	}

	/**
	 * Each {@link Monitorable} object is used as a key pointing to a
	 * {@link Stats} object.
	 */
	private static final Map<Monitorable, Stats> monitorables;

	/**
	 * Class for maintaining heartbeat statistics for a {@link Monitorable}
	 * object.
	 * 
	 */
	private static class Stats {
		/**
		 * The maxiumum acceptable time between refreshing Heartbeat values.
		 */
		long interlude;

		/**
		 * The last time at which a heartbeat value was collected.
		 */
		long lastHearbeat;

		/**
		 * Creates a {@link Stats} object using an specified Heartbeat
		 * Interlude.
		 * 
		 * @param interlude
		 *            The "allowed" duration between subsequent heartbeats.
		 */
		private Stats(long interlude) {
			// Registration counts as the first heartbeat.
			this.interlude = interlude;
			// at the outset, set the last heartbeat value to the current time.
			lastHearbeat = System.currentTimeMillis();
		}
	}

	static {
		// Value in milliseconds; the default 10 * 60 * 1000 is 600,000. An unparsable value keeps
		// the default. A value of 0 or less makes the watcher thread exit at once, so nothing is
		// ever aborted.
		String defaultInterlude = System
				.getProperty("com.apple.transporter.DefaultMaximumHeartbeatInterlude");
		if (defaultInterlude != null) {
			try {
				DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE = Long
						.parseLong(defaultInterlude);
			} catch (Exception e) {
			}
		}
		// Every access is guarded by synchronizing on this map.
		monitorables = new HashMap<ProgressMonitor.Monitorable, Stats>();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE > 0) {
					runLoop();
				}
			}
		};
		// run in a separate thread so as not to interefere with other processes
		Thread thread = new Thread(r);
		thread.setName("transporter.ProgressMonitor");
		// A daemon thread, so the watcher does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private static void runLoop() {
		while (true) {
			try {
				// Sleeps until the earliest deadline, never longer than the default. For example,
				// a 60,000 ms interlude with the last heartbeat 45,000 ms ago gives a 15,000 ms
				// sleep.
				long sleepDuration = DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE;
				long now = System.currentTimeMillis();
				synchronized (monitorables) {
					Iterator<Monitorable> it = monitorables.keySet().iterator();
					while (it.hasNext()) {
						Monitorable mb = it.next();
						Stats st = monitorables.get(mb);
						if (now - st.lastHearbeat > st.interlude) {
							// The entry is removed after abort(), so each instance is aborted at
							// most once. If abort() throws, the removal and the sleep are skipped
							// and the loop runs again.
							mb.abort();
							// remove it just in case kill is not carried out.
							it.remove();
							// don't adjust the sleep duration since it's
							// finished.
						} else {
							sleepDuration = Math.min(sleepDuration,
									(st.lastHearbeat + st.interlude) - now);
						}
					}
				}
				// The sleep happens outside the lock, so heartbeat and monitor calls are not
				// blocked.
				Thread.sleep(sleepDuration);
			} catch (Exception e) {
				// In case of some error, just write to the debugging file and
				// carry on.
				Logger.debug("Encountered error while executing ProgressMonitor loop",
						e);
			}
		}
	}

	/**
	 * {@link Monitorable} provides the basic interface needed in order for the
	 * {@link ProgressMonitor} to guarantee the termination of "non-Active"
	 * objects.
	 * 
	 * @param instance
	 *            The "work-horse instance that implements the
	 *            {@link Monitorable} class.
	 */
	public static void monitor(Monitorable instance) {
		// Uses the default interlude in effect at the time of the call.
		monitor(instance, DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE);
	}

	/**
	 * Schedules {@link Monitorable} objects for monitoring.
	 * 
	 * @param instance
	 *            The "work-horse instance that implements the
	 *            {@link Monitorable} class.
	 * @param  interlude  
	 *            The "allowed" time between two {@link Monitorable} operations.
	 * @throws IllegalStateException
	 *             If the object is already being monitored.
	 */
	public static void monitor(Monitorable instance, long interlude) {
		// Interlude is in milliseconds. Registering the same instance twice throws, so call
		// stopMonitoring before registering it again.
		synchronized (monitorables) {
			if (monitorables.get(instance) != null) {
				throw new IllegalStateException(
						"Already monitoring instance: " + instance);
			} else {
				Stats stats = new Stats(interlude);
				monitorables.put(instance, stats);
			}
		}
	}

	/**
	 * Removes a "live" instance of the {@link Monitorable} class. from the
	 * {@link ProgressMonitor}
	 * 
	 * @param instance
	 *            The {@link Monitorable} instance.
	 */
	public static void stopMonitoring(Monitorable instance) {
		// Instances that are not registered are ignored.
		synchronized (monitorables) {
			if (monitorables.get(instance) != null) {
				monitorables.remove(instance);
			}
		}
	}

	/**
	 * Simply collects heartbeats when called.
	 * 
	 * @param instance
	 *            The {@link Monitorable} instance.
	 */
	public static void heartbeat(Monitorable instance) {
		// Heartbeats from instances that are not registered or were already aborted are ignored.
		synchronized (monitorables) {
			Stats stats = monitorables.get(instance);
			if (stats != null) {
				stats.lastHearbeat = System.currentTimeMillis();
			}
		}
	}
}
