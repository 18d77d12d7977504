/*
 * Keeps one outcome record per pair of file name and part number, creating the record on first
 * touch and updating it in place as the part is executed, checked and finished. Every method
 * validates its arguments and then goes through ConcurrentHashMap.compute. Because of this,
 * creating a missing record and changing it happen together for that key, even when several upload
 * threads report on the same part. Each mutator returns the tracker itself so calls can be
 * chained, and outcomes() exposes the records for reading.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.util.Pair;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.transport.http.api.HttpPartOutcome;
import com.apple.transporter.transport.http.api.PartOutcome;
import com.apple.transporter.transport.http.api.PartOutcomeTracker;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public class DefaultPartOutcomeTracker
    implements PartOutcomeTracker {

    /**
     * Keyed by file name and part number, so the same file with different part numbers gives
     * separate entries. Values enter only through the compute calls below, and those always store
     * HttpPartOutcome, so the casts inside them hold.
     */
    private final ConcurrentHashMap<Pair<String, Long>, PartOutcome> outcomeMap;

    public DefaultPartOutcomeTracker() {
        this.outcomeMap = new ConcurrentHashMap<>();
    }

    @Override
    public PartOutcome outcome(@Nonnull final String fileName,
                               final long partNumber) {

        // A null or empty file name, or a part number that is not above zero, fails here before
        // the map is touched.
        final Pair<String, Long> pair = Pair.of(ParamCheck.requireNonNullNonEmpty(fileName, "fileName"),
                                                ParamCheck.requireGreaterThanZero(partNumber, "partNumber"));

        // Reading an outcome also registers it: asking about a part never seen before returns a
        // new empty record, and that record stays in the map.
        return
            this.outcomeMap.compute(pair,
                                    (key, value) -> {
                                        final HttpPartOutcome oc =
                                            (null != value) ? (HttpPartOutcome)value : new HttpPartOutcome(fileName, partNumber);
                                        return oc;
                                    });
    }

    @Override
    public Collection<PartOutcome> outcomes() {
        // Returns the map's live values view, not a copy. Later updates and newly added parts show
        // up in it, and iteration is only weakly consistent with concurrent changes.
        return this.outcomeMap.values();
    }

    @Override
    public PartOutcomeTracker incrementBadChecksum(@Nonnull final String fileName,
                                                   final long partNumber) {

        final Pair<String, Long> pair = Pair.of(ParamCheck.requireNonNullNonEmpty(fileName, "fileName"),
                                                ParamCheck.requireGreaterThanZero(partNumber, "partNumber"));

        // The increment runs inside compute, so when two threads count a bad checksum for the same
        // part at once, both counts land. A separate get followed by a put could lose one of them.
        this.outcomeMap.compute(pair,
                                (key, value) -> {
                                    final HttpPartOutcome oc =
                                        (null != value) ? (HttpPartOutcome)value : new HttpPartOutcome(fileName, partNumber);
                                    oc.incrementBadChecksumCount();
                                    return oc;
                                });
        return this;
    }

    @Override
    public PartOutcomeTracker incrementExecutionCount(@Nonnull final String fileName,
                                                      final long partNumber) {

        final Pair<String, Long> pair = Pair.of(ParamCheck.requireNonNullNonEmpty(fileName, "fileName"),
                                                ParamCheck.requireGreaterThanZero(partNumber, "partNumber"));

        // ExecutionContext.trackConnectionAttempt calls this once per connection attempt, so the
        // count grows with every try of the part.
        this.outcomeMap.compute(pair,
                                (key, value) -> {
                                    final HttpPartOutcome oc =
                                        (null != value) ? (HttpPartOutcome)value : new HttpPartOutcome(fileName, partNumber);
                                    oc.incrementExecutionCount();
                                    return oc;
                                });
        return this;
    }

    @Override
    public PartOutcomeTracker addStatusCode(@Nonnull final String fileName,
                                            final long partNumber,
                                            final int statusCode) {

        final Pair<String, Long> pair = Pair.of(ParamCheck.requireNonNullNonEmpty(fileName, "fileName"),
                                                ParamCheck.requireGreaterThanZero(partNumber, "partNumber"));

        // ExecutionContext.trackStatusCode routes here with its own file name and part number.
        // Because the record is created here if absent, a code can be recorded for a part that was
        // never counted as executed.
        this.outcomeMap.compute(pair,
                                (key, value) -> {
                                    final HttpPartOutcome oc =
                                        (null != value) ? (HttpPartOutcome)value : new HttpPartOutcome(fileName, partNumber);
                                    oc.addStatusCode(statusCode);
                                    return oc;
                                });
        return this;
    }

    @Override
    public PartOutcomeTracker setSuccessful(@Nonnull final String fileName,
                                            final long partNumber,
                                            final boolean successful) {

        final Pair<String, Long> pair = Pair.of(ParamCheck.requireNonNullNonEmpty(fileName, "fileName"),
                                                ParamCheck.requireGreaterThanZero(partNumber, "partNumber"));

        // Stores whatever flag is passed; ExecutionContext.trackSuccess always passes true.
        this.outcomeMap.compute(pair,
                                (key, value) -> {
                                    final HttpPartOutcome oc =
                                        (null != value) ? (HttpPartOutcome)value : new HttpPartOutcome(fileName, partNumber);
                                    oc.withSuccess(successful);
                                    return oc;
                                });
        return this;
    }
}
