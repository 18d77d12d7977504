/*
 * Turns a byte count and an elapsed duration into a rate in the best-fitting unit, keeping the
 * inputs next to the result.
 */
package com.apple.transporter.core.api;

import com.apple.transporter.core.util.Pair;

import java.time.Duration;

/**
 * 一个简单的吞吐量计算
 */
public class ThroughputCalculation {

    public final long count;
    public final double seconds;
    public final double throughput;
    public final ThroughPut uom;

    private ThroughputCalculation(long count, double seconds, double throughput, ThroughPut uom) {
        this.count = count;
        this.seconds = seconds;
        this.throughput = throughput;
        this.uom = uom;
    }

    public static ThroughputCalculation compute(long count, Duration duration) {
        // Adds the nanosecond part to whole seconds, e.g. 1 s and 500,000,000 ns give 1.5.
        final double seconds = duration.getSeconds() + (duration.toNanosPart() / 1e9);
        // Dividing by zero seconds would give infinity, so an instant duration reports 0 B/s
        // instead.
        if (seconds == 0.0) {
            return new ThroughputCalculation(count, seconds, 0.0, ThroughPut.BS);
        }
        final double bytesPerSecond = (double) count / seconds;
        Pair<Double, ThroughPut> result = ThroughPut.throughputWithUnit(bytesPerSecond);
        // The stored throughput is the value already rounded to three places by
        // throughputWithUnit.
        return new ThroughputCalculation(count, seconds, result.left, result.right);
    }
}
