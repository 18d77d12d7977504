package com.apple.transporter.core.log;

import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines interface for logging progress of a task.
 *
 */
public interface ProgressLogger {
    /**
     * Define a function for printing progress. The function takes the following parameters:
     * <ol>
     *     <li>{@code sizeTransferred} - total transferred byte amount</li>
     *     <li>{@code totalSize} - total byte amount</li>
     *     <li>{@code completionPercentage} - completion percentage: {@code sizeTransferred} / {@code totalSize}</li>
     * </ol>
     *
     * @param lf {@link LogFunction} designed to print log progress of downloading amount bytes with given parameters
     */
    void setLoggingFunction(@Nonnull final LogFunction lf);

    /**
     * Sets the reporting percentage.
     *
     * @param reportingPercentage percentage of progress to report
     */
    void setReportingPercentage(final double reportingPercentage);

    /**
     * Sets the maximum duration between two log lines (when a percentage-progress can not be guaranteed).
     *
     * @param reportingInterval the new reporting interval
     */
    void setReportingInterval(@Nonnull final Duration reportingInterval);

    /**
     * Sets the maximum duration between two log lines (even if there is a percentage-progress).
     *
     * @param maxReportingInterval the new maximum reporting interval
     */
    void setMaxReportingInterval(@Nonnull final Duration maxReportingInterval);

    /**
     * Registers the total byte size tracked under the given key; progress for that key is then
     * reported through updateProgress with the same key.
     */
    void registerSize(@Nonnull final Object sizeKey, final long size);

    /**
     * Records the transferred byte amount for a key previously passed to registerSize.
     */
    void updateProgress(@Nonnull final Object sizeKey, final long size);

    /**
     * Starts tracking the time.
     */
    void start();

    /**
     * Tells whether start has been called, so callers can avoid starting the time tracking twice.
     */
    boolean isStarted();

    /**
     * Stops tracking the time.
     *
     * @param finalLogFunction function used to log the finished-line, may be {@code null}
     * @return the elapsed time
     */
    Duration stop(@Nullable FinalLogFunction finalLogFunction);

    /**
     * Tells whether stop has been called and the elapsed time is final.
     */
    boolean isStopped();

    /**
     * Logs the progress of a task.
     *
     */
    @FunctionalInterface
    public interface LogFunction {
        /**
         * @param sizeTransferred total transferred byte amount
         * @param totalSize total byte amount
         * @param completionPercentage percentage value: {@code sizeTransferred / totalSize}
         */
        void log(long sizeTransferred, long totalSize, double completionPercentage);
    }

    /**
     * Logs the finished-line once tracking stops, with the elapsed time and the final transferred
     * and total byte amounts.
     */
    @FunctionalInterface
    public interface FinalLogFunction {
        void log(Duration elapsedTime, long sizeTransferred, long totalSize);
    }
}
