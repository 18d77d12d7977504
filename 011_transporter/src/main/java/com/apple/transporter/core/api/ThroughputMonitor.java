/*
 * Tracks bytes transferred and the transport's duration, and formats the resulting rate; the
 * default methods feed a duration into bytesPerSecond, choose a display unit with the nested
 * ThroughPut, and build text such as "2.500 MB/s in 4.000 secs".
 */
package com.apple.transporter.core.api;

import com.apple.transporter.core.util.Pair;

import java.time.Duration;
import java.util.Optional;

public interface ThroughputMonitor {

    /**
     * Same unit table and selection as the top-level ThroughPut enum, except that the scaled rate
     * here is returned without rounding.
     */
    enum ThroughPut {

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
                // Strict comparison against units ordered largest first, so 2,500,000 B/s gives
                // 2.5 with MBS and anything at or below 1 stays in BS.
                if (bytesPerSecond > tp.bytes) {
                    adjustedBytesPerSecond = tp.adjustBytesPerSecond(bytesPerSecond);
                    unit = tp;
                    break;
                }
            }

            return Pair.of(adjustedBytesPerSecond, unit);
        }
    }


    double bytesPerSecond(Optional<java.time.Duration> duration);

    java.time.Duration transportDuration();

    long updateBytesTransferred(long numberOfBytes);

    void setFinished();

    boolean isFinished();

    void reset();

    default Pair<Double, ThroughPut> throughput(Duration duration) {
        // A null duration falls back to the monitor's own transportDuration.
        if (null == duration) {
            duration = transportDuration();
        }
        // The duration is never null here, so the Optional passed on is always present.
        final double bytesPerSecond = bytesPerSecond(Optional.of(duration));
        return ThroughPut.throughputWithUnit(bytesPerSecond);
    }

    default String throughputString(Duration duration) {
        if (null == duration) {
            duration = transportDuration();
        }

        // Seconds are rebuilt from whole seconds plus milliseconds, so the printed time keeps
        // millisecond precision, e.g. 4 s 250 ms prints 4.250.
        double seconds = duration.toSeconds();
        seconds += duration.toMillisPart() / 1000.0;

        Pair<Double, ThroughPut> tput = throughput(duration);

        // generate the output
        final StringBuilder sb = new StringBuilder();
        // The %,.3f format adds grouping separators of the default locale, e.g. 1234.5 prints as
        // 1,234.500.
        sb.append(String.format("%,.3f", tput.left));
        sb.append(' ');
        sb.append(tput.right.suffix);
        sb.append(" in ");
        sb.append(String.format("%,.3f", seconds));
        sb.append(" secs");

        return sb.toString();
    }
}
