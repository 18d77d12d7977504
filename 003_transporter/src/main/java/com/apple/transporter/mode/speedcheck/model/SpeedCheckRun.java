/*
 * Records one timed transfer in a speed check. Its category, name, package and start time are
 * fixed at construction, and update later fills in the exit code and the metrics derived from the
 * package reporter. Before update is called, both of those are null. Runs sort naturally by
 * category, then name, then start time.
 */
package com.apple.transporter.mode.speedcheck.model;

import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.params.api.ParamCheck;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.Duration;
import java.time.ZonedDateTime;

import javax.annotation.Nonnull;

public class SpeedCheckRun implements Comparable<SpeedCheckRun> {

    private final String category;
    private final String name;
    private final String packageName;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime startTime;
    private Integer exitCode;
    private SpeedCheckMetrics metrics;

    public SpeedCheckRun(@Nonnull String category,
                         @Nonnull String name,
                         @Nonnull String packageName,
                         @Nonnull ZonedDateTime startTime) {
        // Each text field must be non-null and non-empty after trimming, so compareTo can compare
        // them without null checks.
        this.category = ParamCheck.requireNonNullNonEmptyTrimmed(category, "category");
        this.packageName = ParamCheck.requireNonNullNonEmptyTrimmed(packageName, "packageName");
        this.name = ParamCheck.requireNonNullNonEmptyTrimmed(name, "name");
        this.startTime = ParamCheck.requireNonNull(startTime, "startTime");
    }

    public void update(@Nonnull TransportPackageReporter packageReporter,
                       @Nonnull Duration duration,
                       int exitCode) {
        ParamCheck.requireNonNull(packageReporter, "packageReporter");
        ParamCheck.requireNonNull(duration, "duration");
        // Each call replaces the earlier metrics and exit code rather than accumulating them.
        this.metrics = SpeedCheckMetrics.from(packageReporter, duration);
        this.exitCode = exitCode;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public Integer getExitCode() {
        return exitCode;
    }

    public SpeedCheckMetrics getMetrics() {
        return metrics;
    }

    @Override
    public int compareTo(SpeedCheckRun o) {

        // Ties on category fall through to name and then start time, e.g. two runs with the same
        // category and name sort by which one started first.
        int result = category.compareTo(o.category);
        if (result != 0) {
            return result;
        }

        result = name.compareTo(o.name);
        if (result != 0) {
            return result;
        }

        return startTime.compareTo(o.startTime);
    }
}
