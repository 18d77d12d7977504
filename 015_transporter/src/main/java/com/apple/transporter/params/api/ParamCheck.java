/*
 * Supplies static guards that validate an argument and hand it back, so a check can wrap an
 * assignment, and otherwise throw with the variable name in the message. Null checks delegate to
 * Objects.requireNonNull and so throw NullPointerException. Emptiness, range and boolean checks
 * throw IllegalArgumentException.
 */
package com.apple.transporter.params.api;

import java.util.Collection;
import java.util.Objects;

/** Provides utility methods for protecting against bad parameters. */
public interface ParamCheck
{
    /**
     * Runs the same null test as requireNonNull with a different message: for name "token" it
     * reads "token was not previously set.".
     */
    static <T> T requirePreviouslySet(T value, String variableName)
    {
        return Objects.requireNonNull (value, variableName + " was not previously set.");
    }

    static <T> T requireNonNull(T value, String variableName) {
        return Objects.requireNonNull (value, variableName + " is required.");
    }

    /**
     * Null is rejected first with NullPointerException, so only a zero-length array reaches the
     * IllegalArgumentException.
     */
    static byte[] requireNonNullNonEmpty(byte[] value, String variableName) {
        requireNonNull(value, variableName);
        if (value.length == 0)
        {
            throw new IllegalArgumentException (variableName + " cannot be empty.");
        }
        return value;
    }

    static <T extends Collection<?>> T requireNonNullNonEmpty(T value, String variableName) {
        final T x = requireNonNull (value, variableName);
        if (x.isEmpty ())
        {
            throw new IllegalArgumentException (variableName + " cannot be empty.");
        }
        return value;
    }

    /**
     * Does no trimming, so a string of only spaces passes; requireNonNullNonEmptyTrimmed rejects
     * it.
     */
    static <T extends CharSequence> T requireNonNullNonEmpty(T value, String variableName) {
        final T x = requireNonNull (value, variableName);
        if (x.length () == 0)
        {
            throw new IllegalArgumentException (variableName + " cannot be empty.");
        }
        return value;
    }

    /**
     * Unlike the other guards this returns the trimmed copy rather than the argument: "  abc "
     * yields "abc", while "   " throws.
     */
    static String requireNonNullNonEmptyTrimmed(String variable, String variableName)
    {
        final String x = requireNonNull (variable, variableName);
        final String trimmed = x.trim ();
        if (trimmed.length () == 0)
        {
            throw new IllegalArgumentException (variableName + " cannot be empty.");
        }
        return trimmed;
    }

    /**
     * Zero is rejected: 0 throws and 1 passes, whereas requireNonNegative accepts 0.
     */
    static int requireGreaterThanZero(int value, String variableName) {
        if (value <= 0) {
            throw new IllegalArgumentException (variableName + " must be > 0");
        }
        return value;
    }

    static int requireNonNegative(int value, String variableName) {
        if (value < 0) {
            throw new IllegalArgumentException (variableName + " must be >= 0");
        }
        return value;
    }

    static long requireGreaterThanZero(long value, String variableName) {
        if (value <= 0L) {
            throw new IllegalArgumentException (variableName + " must be > 0");
        }
        return value;
    }

    static long requireNonNegative(long value, String variableName) {
        if (value < 0L) {
            throw new IllegalArgumentException (variableName + " must be >= 0");
        }
        return value;
    }

    static double requireGreaterThanZero(double value, String variableName) {
        if (value <= 0.0) {
            throw new IllegalArgumentException (variableName + " must be > 0");
        }
        return value;
    }

    static double requireNonNegative(double value, String variableName) {
        if (value < 0.0) {
            throw new IllegalArgumentException (variableName + " must be >= 0.0");
        }
        return value;
    }

    /**
     * Throws with the message exactly as given, with no variable name added, when the condition is
     * true; requireTrue is the inverse.
     */
    static void requireFalse(boolean isTrue, String message)
    {
        if (isTrue)
        {
            throw new IllegalArgumentException (message);
        }
    }

    static void requireTrue(boolean isTrue, String message)
    {
        if (! isTrue)
        {
            throw new IllegalArgumentException (message);
        }
    }
}
