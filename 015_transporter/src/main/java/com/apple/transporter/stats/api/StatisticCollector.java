package com.apple.transporter.stats.api;

import java.util.List;
import java.util.Map;

/**
 * A statistic collector measures the time and output of one or more discrete operations.
 * <p>
 * The basic usage pattern for a collector is that you construct it, then repeatedly start new operations
 * (which replaces the prior operation and returns it as a completed operation). At the end of the operation process
 * you call stopCurrent to stop the current operation. You then use the get/dump methods to act on the results.
 * </p>
 */
public interface StatisticCollector {
	/**
	 * Starts a new operation and returns the previous operation's statistic. The operation will be in a
	 * stopped state so you can safely work with it.
	 *
	 * @param operation name of the new operation to start. you can start the same operation repeatedly
	 * @return the prior operation in a stopped state or null if no prior operation was active
	 */
	Statistic startOperationReturningPreviousStatistic(String operation);

	/**
	 * Stops the current operation. If there is no current operation nothing is done.
	 */
	void stopCurrent();

	/**
	 * Clears any current operation tracking and any previously collected statistics
	 */
	void clearStatistics();

	/**
	 * Completely stops collecting; any active operation is terminated and previous operations are kept
	 */
	void stop();

	/**
	 * Adds an external timing for the given operation. This can be used to record low level performance that may
	 * have been measured externally (for example total CPU performance) or to aggregate statistics.
	 *
	 * @param operation name of the operation to add
	 * @param time      total time spent
	 * @param units     total number of units (e.g., records) processed
	 */

	void addExternalTiming(String operation, double time, int units);

	/**
	 * Returns the result of the collected statistics
	 *
	 * @return list of per operation details
	 */
	List<Map<String, Object>> getResults();

	/**
	 * Dumps the collected statistics in human readable form to the given builder
	 *
	 * @param out where results are dumped to
	 */
	void dumpStatistics(StringBuilder out);
}
