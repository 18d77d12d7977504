/*
 * Holds the result of one transferred part: its file name, part number, success flag, bad-checksum
 * and execution counters, and the HTTP status codes seen. One object serves both as the read view
 * (PartOutcome) and as a fluent builder, because every with, add and increment method changes this
 * instance and returns it so calls can chain. Jackson reads and writes the private fields directly
 * through @JsonProperty and uses the no-argument constructor. Sorting goes by file name and then
 * part number, while equality compares all six fields.
 */
package com.apple.transporter.transport.http.api;

import com.apple.transporter.params.api.ParamCheck;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A basic implementation of the {@code PartOutcome} interface which can also be serialized via Jackson
 */
public class HttpPartOutcome implements PartOutcome, PartOutcomeBuilder, Comparable<PartOutcome> {

    /**
     * Stays null until the constructor or withFileName sets it; fileName() reads it through
     * requirePreviouslySet.
     */
    @JsonProperty
    private String fileName;

    @JsonProperty
    private long partNumber;

    @JsonProperty
    private boolean didSucceed;

    @JsonProperty
    private int badChecksumCount;

    @JsonProperty
    private int executionCount;

    /**
     * Null until the first addStatusCode or withStatusCodes call, and toString then prints null.
     */
    @JsonProperty
    private List<Integer> statusCodes;

    /**
     * Leaves fileName and statusCodes null and every number at zero, for Jackson or for chained
     * with calls.
     */
    public HttpPartOutcome() {
    }

    public HttpPartOutcome(@Nonnull String fileName, long partNumber) {
        this();
        this.fileName = ParamCheck.requireNonNullNonEmpty(fileName, "fileName");
        this.partNumber = ParamCheck.requireGreaterThanZero(partNumber, "partNumber");
    }

    @Override
    @Nonnull
    public String fileName() {
        return ParamCheck.requirePreviouslySet(this.fileName, "fileName");
    }

    @Override
    public HttpPartOutcome withFileName(@Nonnull String fileName) {
        this.fileName = ParamCheck.requireNonNullNonEmpty(fileName, "fileName");
        return this;
    }

    @Override
    public long partNumber() {
        return this.partNumber;
    }

    @Override
    public HttpPartOutcome withPartNumber(long partNumber) {
        this.partNumber = ParamCheck.requireGreaterThanZero(partNumber, "partNumber");
        return this;
    }

    @Override
    public int badChecksumCount() {
        return this.badChecksumCount;
    }

    @Override
    public HttpPartOutcome withBadChecksumCount(int badChecksumCount) {
        this.badChecksumCount = ParamCheck.requireNonNegative(badChecksumCount, "badChecksumCount");
        return this;
    }

    /**
     * Adds one with no range check, unlike withBadChecksumCount, which requires a non-negative
     * value.
     */
    public HttpPartOutcome incrementBadChecksumCount() {
        ++this.badChecksumCount;
        return this;
    }

    @Override
    public int executionCount() {
        return this.executionCount;
    }

    @Override
    public HttpPartOutcome withExecutionCount(int executionCount) {
        this.executionCount = ParamCheck.requireNonNegative(executionCount, "executionCount");
        return this;
    }

    public HttpPartOutcome incrementExecutionCount() {
        ++this.executionCount;
        return this;
    }

    @Override
    public List<Integer> statusCodes() {
        return this.statusCodes;
    }

    @Override
    public HttpPartOutcome withStatusCodes(@Nonnull List<Integer> statusCodes) {
        // Rejects a null or empty list and replaces any codes gathered so far.
        this.statusCodes = ParamCheck.requireNonNullNonEmpty(statusCodes, "statusCodes");
        return this;
    }

    @Override
    public HttpPartOutcome addStatusCode(int statusCode) {
        // The list is made on first use, so an untouched outcome keeps null rather than an empty
        // list, and PartOutcome.matchesResult treats null as "skip status-code checks".
        if (null == statusCodes) {
            statusCodes = new ArrayList<>();
        }
        statusCodes.add(statusCode);
        return this;
    }

    @Override
    public boolean didSucceed() {
        return this.didSucceed;
    }

    @Override
    public HttpPartOutcome withSuccess(boolean didSucceed) {
        this.didSucceed = didSucceed;
        return this;
    }

    @Override
    public int compareTo(PartOutcome other) {
        // Reads the field directly, so an unset file name throws NullPointerException. Example:
        // ("a.mov", 5) sorts before ("b.mov", 1), and only equal names fall through to the
        // part-number comparison.
        if (fileName.compareTo(other.fileName()) < 0) { return -1; }
        if (fileName.compareTo(other.fileName()) > 0) { return 1; }
        return Long.compare(partNumber, other.partNumber());
    }

    @Override
    public String toString() {
        // Reads the fields directly, not through fileName(), so an unset name prints as null
        // instead of failing.
        return "partNumber: " + this.partNumber + ", " +
            "didSucceed: " + this.didSucceed + ", " +
            "executionCount: " + this.executionCount + ", " +
            "badChecksumCount: " + this.badChecksumCount + ", " +
            "statusCodes: " + ((null != this.statusCodes) ? this.statusCodes.toString() : null) + ", " +
            "fileName: " + this.fileName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (other == null || getClass() != other.getClass()) { return false; }
        HttpPartOutcome that = (HttpPartOutcome) other;
        // Unlike compareTo, which returns 0 for any equal name and part number, equality also
        // needs the same counters, success flag and status codes.
        return partNumber == that.partNumber &&
            didSucceed == that.didSucceed &&
            badChecksumCount == that.badChecksumCount &&
            executionCount == that.executionCount &&
            fileName.equals(that.fileName) &&
            Objects.equals(statusCodes, that.statusCodes);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects give equal hashes;
        // Objects.hash accepts null fileName and statusCodes.
        return Objects.hash(fileName, partNumber, didSucceed, badChecksumCount, executionCount, statusCodes);
    }
}
