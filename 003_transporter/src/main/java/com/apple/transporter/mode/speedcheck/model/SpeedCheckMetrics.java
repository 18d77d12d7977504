/*
 * Turns a package reporter's counters and a run's duration into the figures stored for one speed
 * check run. The static factory from is the only place values are set; the getters just expose
 * them. Any field it does not assign stays null.
 */
package com.apple.transporter.mode.speedcheck.model;

import com.apple.transporter.core.transport.TransferMetrics;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.util.ThroughputUtil;

import java.time.Duration;

import javax.annotation.Nonnull;

public class SpeedCheckMetrics {

    private Double bitsPerSecond;
    private Long bytesLost;
    private Double bytesPerSecond;
    private Long bytesSent;
    private Double elapsedTimeSecs;
    private Integer totalPartsRequested;
    private Integer partsSent;
    private Integer retryCount;
    private Integer failureCount;
    private Double throughput;
    private String throughputUOM;

    public static SpeedCheckMetrics from(@Nonnull TransportPackageReporter packageReporter, @Nonnull Duration duration) {

        SpeedCheckMetrics stMetrics = new SpeedCheckMetrics();
        stMetrics.partsSent = packageReporter.getPartCount();
        // Both part counts come from the same reporter value, so parts sent equals parts
        // requested.
        stMetrics.totalPartsRequested = packageReporter.getPartCount();

        final TransferMetrics xferMetrics = packageReporter.transferMetrics();
        stMetrics.bytesSent = xferMetrics.totalBytesSent();
        stMetrics.bytesLost = xferMetrics.lostBytesSent();

        // Whole seconds plus the millisecond remainder: a 2,750 ms duration gives 2 + 750/1000 =
        // 2.75 seconds, and anything under one millisecond counts as zero.
        double secs = duration.toSeconds() + duration.toMillisPart() / 1000d;
        stMetrics.elapsedTimeSecs = secs;

        // A zero duration would mean dividing by zero, so the rates are set to positive infinity
        // and throughputUOM is left null.
        if (secs == 0) {
            stMetrics.bytesPerSecond = Double.POSITIVE_INFINITY;
            stMetrics.bitsPerSecond = Double.POSITIVE_INFINITY;
            stMetrics.throughput = Double.POSITIVE_INFINITY;
        } else {
            // For example, 10,000,000 bytes over 2.5 seconds gives 4,000,000 bytes per second and
            // 32,000,000 bits per second.
            stMetrics.bytesPerSecond = stMetrics.bytesSent / secs;
            stMetrics.bitsPerSecond = stMetrics.bytesPerSecond * 8;
            // The display throughput and its unit come from ThroughputUtil, using whole
            // milliseconds, separately from the per-second rates above.
            Pair<Double, String> tp = ThroughputUtil.getThroughputWithUOM(duration.toMillis(), stMetrics.bytesSent);
            stMetrics.throughput = tp.left;
            stMetrics.throughputUOM = tp.right;
        }

        // Retries and failures are not tracked here
        stMetrics.retryCount = 0;
        stMetrics.failureCount = 0;

        return stMetrics;
    }

    public Double getBitsPerSecond() {
        return bitsPerSecond;
    }

    public Long getBytesLost() {
        return bytesLost;
    }

    public Double getBytesPerSecond() {
        return bytesPerSecond;
    }

    public Long getBytesSent() {
        return bytesSent;
    }

    public Double getElapsedTimeSecs() {
        return elapsedTimeSecs;
    }

    public Integer getTotalPartsRequested() {
        return totalPartsRequested;
    }

    public Integer getPartsSent() {
        return partsSent;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public Integer getFailureCount() {
        return failureCount;
    }

    public Double getThroughput() {
        return throughput;
    }

    public String getThroughputUOM() {
        return throughputUOM;
    }
}
