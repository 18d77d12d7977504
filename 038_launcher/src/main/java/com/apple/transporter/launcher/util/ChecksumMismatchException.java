/*
 * Checked exception that reports a checksum mismatch and carries the resource name and the
 * expected and actual values. The constructor is private, so instances come from make, which
 * builds the message from the same three values.
 */
package com.apple.transporter.launcher.util;

import java.util.Objects;

import javax.annotation.Nonnull;

public class ChecksumMismatchException extends Exception {
    static final long serialVersionUID = 577371468662353351L;
    private final String resourceName;
    private final String expected;
    private final String actual;

    private ChecksumMismatchException(
            @Nonnull final String message,
            @Nonnull final String resourceName,
            @Nonnull final String expected,
            @Nonnull final String actual) {
        // Every argument must be non-null. A call to make with any null value therefore throws
        // NullPointerException here, even though formatting the message accepts null.
        super(Objects.requireNonNull(message, "message cannot be null"));
        this.resourceName = Objects.requireNonNull(resourceName, "resourceName cannot be null");
        this.expected = Objects.requireNonNull(expected, "expected cannot be null");
        this.actual = Objects.requireNonNull(actual, "actual cannot be null");
    }

    /**
     * Name of resource for which checksum failed.
     * @return
     */
    public String getResourceName() {
        return this.resourceName;
    }

    /**
     * Expected checksum
     * @return
     */
    public String getExpected() {
        return this.expected;
    }

    /**
     * Actual checksum
     * @return
     */
    public String getActual() {
        return this.actual;
    }

    public static ChecksumMismatchException make(final String resourceName, final String expected, final String actual) {

        // For example, make("a.jar", "abc", "abd") yields: Checksum mismatch for resource: a.jar,
        // expected: abc, actual: abd.
        final String message = String.format("Checksum mismatch for resource: %s, expected: %s, actual: %s.",
                resourceName, expected, actual);
        return new ChecksumMismatchException(message, resourceName, expected, actual);
    }
}
