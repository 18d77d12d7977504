package com.apple.transporter.stats.api;

/**
 * A single statistic being tracked.
 */
public interface Statistic {

    /**
     * Returns the name of this statistic.
     * @return A short descriptive name.
     */
    public abstract String getName();

    /**
     * Returns the duration of this statistic.
     * @return The number of seconds spent in this statistic
     */
    public abstract double getDurationInSeconds();

    /**
     * Returns the count recorded during this statistic.
     * @return The count recorded during this statistic
     */
    public abstract long getCount();

    /**
     * Returns if this statistic has completed.
     */
    public abstract boolean isFinished();
};
