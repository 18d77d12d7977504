/*
 * Holds two values together in final fields; of builds a pair, and left/right or getKey/getValue
 * read it back. Equality and the hash both compare each side, and null is allowed on either side.
 */
package com.apple.transporter.core.util;

import java.util.Objects;

/**
 * An immutable pair of values, read through the public left and right fields.
 */
public final class Pair<L, R> {
    public final L left;
    public final R right;

    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<L, R>(left, right);
    }

    public L getKey() {
        return left;
    }

    public R getValue() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        // Null and non-Pair objects are never equal to a pair. Type arguments are not compared, so
        // Pair.of(null, null) equals every pair whose two sides are both null.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(left, other.left) && Objects.equals(right, other.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}
