/*
 * Declares a store of part outcomes keyed by file name and part number, with chained calls that
 * update one part's counters, status codes or success flag.
 */
package com.apple.transporter.transport.http.api;

import java.util.Collection;

import javax.annotation.Nonnull;

public interface PartOutcomeTracker {
    PartOutcome outcome(@Nonnull String fileName, long partNumber);

    Collection<PartOutcome> outcomes();

    PartOutcomeTracker incrementBadChecksum(@Nonnull String fileName, long partNumber);

    PartOutcomeTracker incrementExecutionCount(@Nonnull String fileName, long partNumber);

    PartOutcomeTracker addStatusCode(@Nonnull String fileName, long partNumber, int statusCode);

    PartOutcomeTracker setSuccessful(@Nonnull String fileName, long partNumber, boolean success);
}
