package com.apple.transporter.core.transport.util;

import com.apple.transporter.core.api.ThroughputMonitor;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import javax.annotation.Nullable;

/**
 * Default implementation of {@link ThroughputMonitor}.
 * <p>
 * This performs the following functions:
 * <ol>
 * <li>It maintains a total of bytes transferred via {@link #updateBytesTransferred(long)}.</li>
 * <li>On completion of a transfer, calculates throughput from total bytes transferred and duration.</li>
 * </ol>
 */
public class DefaultThroughputMonitor implements ThroughputMonitor {

    /**
     * Optional fields let the methods below use ifPresent instead of null checks.
     */
    private final Optional<ThroughputMonitor> optParent;
    private final Optional<LongConsumer> optBytesTransferredConsumer;
    private final AtomicLong totalBytesTransferred = new AtomicLong(0L);
    /**
     * Empty until reset() runs. Until then, the duration and throughput methods fail on get().
     */
    private Optional<Instant> startInstant = Optional.empty();
    private Optional<Instant> stopInstant = Optional.empty();

    /**
     * Constructor
     *
     * @param parent                 parent monitor. If a parent is provided then updates on a child's
     *                               byte count will be relayed to the parent.
     * @param bytesTransferredConsumer LongConsumer called on {@link #updateBytesTransferred}.
     */
    public DefaultThroughputMonitor(@Nullable ThroughputMonitor parent, @Nullable LongConsumer bytesTransferredConsumer) {
        this.optParent = Optional.ofNullable(parent);
        this.optBytesTransferredConsumer = Optional.ofNullable(bytesTransferredConsumer);
    }

    /**
     * Constructor without a parent monitor.
     *
     * @param bytesTransferredConsumer LongConsumer called on {@link #updateBytesTransferred}.
     */
    public DefaultThroughputMonitor(@Nullable LongConsumer bytesTransferredConsumer) {
        this(null, bytesTransferredConsumer);
    }

    /**
     * Default Constructor
     */
    public DefaultThroughputMonitor() {
        this(null, null);
    }

    /**
     * Resets total bytes transferred to zero, and start instant to now.
     */
    public void reset() {
        totalBytesTransferred.set(0L);
        startInstant = Optional.of(Instant.now());
        stopInstant = Optional.empty();
    }

    /**
     * Updates the total bytes transferred, can be called by threads in the transport implementations when
     * bytes within a file have been sent or received to the server container.
     *
     * @param bytesTransferred number of bytes transferred in whatever division is up to the calling thread
     *                         to decide.
     * @return a number of bytes
     */
    @Override
    public long updateBytesTransferred(long bytesTransferred) {
        // The parent receives the delta, not this monitor's total, so each ancestor builds its own
        // sum.
        long result = totalBytesTransferred.addAndGet(bytesTransferred);

        // Relay the update to the parent monitor, if any.
        this.optParent.ifPresent(tm -> tm.updateBytesTransferred(bytesTransferred));

        // notify listening consumers
        this.optBytesTransferredConsumer.ifPresent(tc -> tc.accept(bytesTransferred));

        return result;
    }

    /**
     * Calculates the bytes per seconds of the entire monitored transfer.
     * This can only be calculated after all the data is received via {@link #updateBytesTransferred(long)}.
     * The duration is usually calculated by the difference in start and stop times of a sequence of {@link #updateBytesTransferred(long)}
     * calls unless a duration is given.
     *
     * @param optDuration The duration of this transfer averaged across the full size of the transfer. The
     *                    calculation defaults to the inner transfer duration based on the start
     *                    and stop instants.
     * @return a calculated double of bytes per second, or zero if no data has been transferred.
     */
    public double bytesPerSecond(final Optional<Duration> optDuration) {
        // A duration under one millisecond gives zero seconds, so the result is Infinity, or NaN
        // when no bytes were counted.
        double seconds = optDuration
                .orElse(this.transportDuration())
                .toMillis() / 1_000d;
        return (this.totalBytesTransferred.get() / seconds);
    }

    /**
     * Sets the finished to the current instant. The first time this is called it sets the end Instant,
     * which is used to calculate duration of the transport.
     */
    public void setFinished() {
        // Only the first call counts, so later calls never extend the measured duration.
        if (this.stopInstant.isPresent()) {
            return;
        }
        this.stopInstant = Optional.of(Instant.now());
    }

    /**
     * Returns if the {@link #setFinished()} has been called.
     */
    public boolean isFinished() {
        return this.stopInstant.isPresent();
    }

    /**
     * Calculates the duration of the transfer, using the {@link #startInstant} and {@link #stopInstant}.
     * If {@link #stopInstant} instant is empty then the current instant is used.
     *
     * @return the duration of the transport
     */
    public Duration transportDuration() {
        return this.stopInstant
                .map(stop -> Duration.between(this.startInstant.get(), stop))
                .orElse(Duration.between(this.startInstant.get(), Instant.now()));
    }

}
