package com.apple.transporter.stats.api;

import java.util.List;
import java.util.Map;

/**
 * Collects performance statistics.
 */
public interface StatisticCollector {

    /**
     * Starts a new operation for statistics collection.
     * @param operationName The operation to track
     * @return the previous operation (not yet in results), or null if there was none
     */
    public abstract Statistic startOperationReturningPreviousStatistic(String operationName);
    /**
     * Ends only the operation started most recently; the collector stays usable for further
     * operations.
     */
    public abstract void stopCurrent();
    /**
     * Ends the collector as a whole, after which getResults reports what was gathered.
     */
    public abstract void stop();
    
    /**
     * Adds a timing measured outside of this collector.
     * @param name              The name of the timed operation
     * @param durationInSeconds The duration of the operation in seconds
     * @param count             The count recorded for the operation
     */
    public abstract void addExternalTiming(String name, double durationInSeconds, int count);

    /**
     * Returns the statistics collected during this collector's lifetime.
     * @return An ordered list of maps of statistics embedded in the collector.
     */
    public abstract List<Map<String, Object>> getResults();

    /**
     * Writes the collected statistics to the builder provided.
     * @param jsonResults The builder to write the statistics to.
     */
    public void dumpStatistics(StringBuilder jsonResults);
};
