/*
 * Fluent setters for building a part outcome, each returning a builder so calls chain;
 * HttpPartOutcome implements them by returning itself.
 */
package com.apple.transporter.transport.http.api;

import java.util.List;

import javax.annotation.Nonnull;

public interface PartOutcomeBuilder {

    PartOutcomeBuilder withFileName(@Nonnull String fileName);

    PartOutcomeBuilder withPartNumber(long partNumber);

    PartOutcomeBuilder withBadChecksumCount(int badChecksumCount);

    PartOutcomeBuilder withExecutionCount(int executionCount);

    /**
     * In HttpPartOutcome this appends one code, while withStatusCodes replaces the whole list.
     */
    PartOutcomeBuilder addStatusCode(int statusCode);

    PartOutcomeBuilder withStatusCodes(@Nonnull List<Integer> statusCode);

    PartOutcomeBuilder withSuccess(boolean didSucceed);
}
