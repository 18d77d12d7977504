package com.apple.transporter.core.log;

import com.apple.transporter.params.api.ParamCheck;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default implementation of a {@link ProgressLogger}
 *
 *
 */
public class DefaultProgressLogger implements ProgressLogger {
    // the set of object this logger is tracking
    private final Set<Object> set = new HashSet<>();
    // the function for logging any updates, based on time or percentage
    private LogFunction logFunction;
    // the time between periodic reporting, if time is used
    private Duration reportingInterval;
    // the delay after which progress is reported by the scheduler, in case of no updates
    private Duration maxReportingInterval;
    // the percentage intervals to report progress at
    private double reportingPercentage = -1;
    // the current count of object that progress has been updated
    private final AtomicLong currentCount = new AtomicLong();
    // the total number of objects that has registered
    private long totalCount;
    // the start instant when start() is called
    private Instant startInstant;
    // the stop instant when stop() is called
    private Instant stopInstant;
    // the next scheduled reporting time, based on time intervals
    private AtomicReference<Instant> nextTimedReport;
    // the next scheduled reporting percentage, based on percentage intervals
    private AtomicReference<Double> nextPercentageReport;
    // the scheduler used to log
    private ScheduledExecutorService scheduler;
    // the future of the scheduler
    private ScheduledFuture<?> intervalReporterFuture;
    
    /**
     * {@inheritDoc}
     */

    @Override
    public void start() {
        if (null != this.startInstant) {
            throw new IllegalStateException("already started");
        }
        if (null == this.logFunction) {
            throw new IllegalStateException("a logFunction is required");
        }
        // At least one reporting mode is needed, or no update would ever log anything.
        if (this.reportingPercentage < 0 && null == this.reportingInterval) {
            throw new IllegalStateException("either a reporting interval or minDuration must be set");
        }
        if (this.set.isEmpty()) {
            throw new IllegalStateException("no objects are registered");
        }
        // A time interval takes precedence over a percentage. Only one of the two next-report
        // references is created, matching the mode that updateProgress chooses.
        if (null != this.reportingInterval) {
            this.nextTimedReport = new AtomicReference<>(Instant.now().plus(this.reportingInterval));
        } else {
            this.nextPercentageReport = new AtomicReference<>(this.reportingPercentage);
        }
        if (maxReportingInterval != null) {
            this.scheduler = Executors.newScheduledThreadPool(1);
            Runnable scheduledFunction;
            if (reportingInterval != null) {
                scheduledFunction = this::reportByTimeIfNecessary;
            } else {
                scheduledFunction = this::reportByPercentageIfNecessary;
            }
            long nanos = maxReportingInterval.toNanos();
            TimeUnit timeUnit = TimeUnit.of(ChronoUnit.NANOS);
            // The scheduler fires once after maxReportingInterval; it is not repeated here.
            intervalReporterFuture = scheduler.schedule(scheduledFunction, nanos, timeUnit);
        }
        // The start instant is set last, so a start() that throws leaves the logger still
        // unstarted and configurable.
        this.startInstant = Instant.now();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStarted() { return (null != this.startInstant); }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public Duration stop(@Nullable FinalLogFunction finalLogFunction) {
        if (null == this.startInstant) {
            throw new IllegalStateException("start() was never called.");
        }
        if (null != this.stopInstant) {
            throw new IllegalStateException("stop() has been previously called");
        }
        this.stopInstant = Instant.now();
        Duration duration = Duration.between(this.startInstant, this.stopInstant);
        if (null != finalLogFunction) {
            // The final log runs before the scheduler is cancelled, so it may overlap a scheduled
            // report that is already running.
            finalLogFunction.log(duration, this.currentCount.get(), this.totalCount);
        }
        if (null != intervalReporterFuture) {
            // Passing false lets a report that is already running finish rather than interrupting
            // it.
            this.intervalReporterFuture.cancel(false);
            this.intervalReporterFuture = null;
            this.scheduler.shutdown();
            this.scheduler = null;
        }
        return duration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStopped() { return (null != this.stopInstant); }

    private void throwIfStarted() {
        if (null != this.startInstant) {
            throw new IllegalStateException("progressLogger has already been started");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLoggingFunction(@Nonnull LogFunction logFunction) {
        this.throwIfStarted();
        this.logFunction = ParamCheck.requireNonNull(logFunction, "logFunction");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportingInterval(@Nonnull Duration reportingInterval) {
        this.throwIfStarted();
        // Percentage and interval reporting exclude each other; whichever is set first wins.
        if (this.reportingPercentage >= 0) {
            throw new IllegalStateException("reporting percentage was already set");
        }
        // isNegative() is called before the null check, so a null argument throws
        // NullPointerException here before requireNonNull is reached.
        ParamCheck.requireFalse(reportingInterval.isNegative(), "reportingInterval cannot be negative");
        this.reportingInterval = ParamCheck.requireNonNull(reportingInterval, "reportingInterval");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportingPercentage(double reportingPercentage) {
        this.throwIfStarted();
        if (this.reportingInterval != null) {
            throw new IllegalStateException("reportingInterval was already set");
        }
        this.reportingPercentage = ParamCheck.requireGreaterThanZero(reportingPercentage, "percentage");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxReportingInterval(@Nonnull Duration maxReportingInterval) {
        this.throwIfStarted();
        ParamCheck.requireFalse(maxReportingInterval.isNegative(), "maxReportingInterval cannot be negative");
        this.maxReportingInterval = maxReportingInterval;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void registerSize(@Nonnull Object key, long count) {
        // Registration is only allowed before start(), because totalCount is the denominator for
        // every reported percentage.
        ParamCheck.requireGreaterThanZero(count, "count");
        this.throwIfStarted();
        if (this.set.contains(key)) {
            throw new IllegalArgumentException("object has already been registered");
        }
        set.add(key);
        this.totalCount += count;
    }

    /**
     * If the next reporting percentage has been reached, the log function is called and the next reporting
     * percentage is advanced.
     */
    private void reportByPercentageIfNecessary() {
        long current = this.currentCount.get();
        // For example, 30 of 200 gives 15.0.
        double currentPct = 100.0 * current / this.totalCount;
        // The next threshold advances by one step per call that reaches it. A large jump, such as
        // from 10% to 45% with a 10% step, logs once and moves the threshold to 20%, so later
        // calls catch up one step at a time.
        Double nextReportingPercentage = this.nextPercentageReport.getAndUpdate((nextPct) -> {
            if (currentPct < nextPct) {
                return nextPct;
            } else {
                return nextPct + reportingPercentage;
            }
        });

        // The value compared here is the threshold from before the update, so only the caller that
        // advanced it logs. This avoids duplicate reports for one threshold.
        if (currentPct >= nextReportingPercentage) {
            this.logFunction.log(current, this.totalCount, currentPct);   
        }
    }

    /**
     * If the next reporting time has been reached, the log function is called and the next reporting time is
     * advanced.
     */
    private void reportByTimeIfNecessary() {
        Instant now = Instant.now();
        Instant currentNextRun = this.nextTimedReport.getAndUpdate((nextRun) -> {
            if (now.isBefore(nextRun)) {
                return nextRun;
            } else {
                // The next run moves forward from the old scheduled time rather than from now, so
                // reports stay on the original grid. After a long gap it may lag behind now.
                return nextRun.plus(this.reportingInterval);
            }
        });
        // getAndUpdate returns the value from before the update, so only the thread whose call
        // passed the due time logs.
        if (!now.isBefore(currentNextRun)) {
            long current = this.currentCount.get();
            double percentage = 100.0 * current / this.totalCount;
            this.logFunction.log(current, this.totalCount, percentage);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateProgress(@Nonnull Object key, long count) {
        if (null == this.startInstant) {
            throw new IllegalStateException("call the start() method, prior to updating progress");
        }
        if (null != this.stopInstant) {
            throw new IllegalStateException("stop() has already been called");
        }
        if (!this.set.contains(key)) {
            throw new IllegalArgumentException("object was not registered");
        }
        // The count is not checked against the registered key's size, so the total can pass 100%.
        this.currentCount.addAndGet(count);
        // Percentage mode is detected by a positive percentage, since the field defaults to -1.
        if (this.reportingPercentage > 0) {
            this.reportByPercentageIfNecessary();
        } else {
            this.reportByTimeIfNecessary();
        }
    }

}
