/*
 * Picks the largest decimal unit strictly below a bytes-per-second rate and scales the rate into
 * it, rounded to three decimal places.
 */
package com.apple.transporter.core.api;

import com.apple.transporter.core.util.Pair;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 每秒千兆字节/兆字节/千字节/字节的枚举
 */
public enum ThroughPut {

    /**
     * Constants run from largest to smallest, and throughputWithUnit relies on this order to stop
     * at the largest fitting unit.
     */
    GBS(ByteCount.GB.decimal(), "GB/s"),
    MBS(ByteCount.MB.decimal(), "MB/s"),
    KBS(ByteCount.KB.decimal(), "kB/s"),
    BS(1L, "B/s");

    public final long bytes;
    public final String suffix;

    ThroughPut(long bytes, String suffix) {
        this.bytes = bytes;
        this.suffix = suffix;
    }

    public double adjustBytesPerSecond(double bytesPerSecond) {
        return bytesPerSecond / bytes;
    }


    public long bytesPerSecond(long multiplier) {
        return bytes * multiplier;
    }

    public static Pair<Double, ThroughPut> throughputWithUnit(double bytesPerSecond) {
        ThroughPut unit = BS;
        double adjustedBytesPerSecond = bytesPerSecond;

        for (ThroughPut tp : ThroughPut.values()) {
            // The comparison is strict: exactly 1,000,000 B/s reports as 1000.0 kB/s, 2,500,000
            // gives 2.5 MB/s, and rates at or below 1 stay in B/s unscaled.
            if (bytesPerSecond > tp.bytes) {
                adjustedBytesPerSecond = tp.adjustBytesPerSecond(bytesPerSecond);
                unit = tp;
                break;
            }
        }

        // Rounds half to even at three places, e.g. 1.2345 becomes 1.234.
        final BigDecimal bd = BigDecimal.valueOf(adjustedBytesPerSecond).setScale(3, RoundingMode.HALF_EVEN);

        return Pair.of(bd.doubleValue(), unit);
    }
}
