/*
 * Holds an expected file checksum as an algorithm and a text value, read from JSON through the
 * annotated constructor, with value equality.
 */
package com.apple.transporter.core.digest;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An expected checksum of a file: its algorithm and its (hex) value.
 */
public final class Checksum {
    @JsonProperty("algorithm")
    public final ChecksumAlgorithm algorithm;

    @JsonProperty("value")
    public final String value;

    @JsonCreator
    public Checksum(@JsonProperty("algorithm") ChecksumAlgorithm algorithm, @JsonProperty("value") String value) {
        this.algorithm = algorithm;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Checksum)) {
            return false;
        }
        Checksum other = (Checksum) o;
        // Algorithms compare as enum constants and values as exact strings, so "ab12" and "AB12"
        // differ; two null values are equal.
        return algorithm == other.algorithm && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(algorithm, value);
    }

    @Override
    public String toString() {
        // For example SHA256 with value "ab12" prints as "SHA256:ab12".
        return algorithm + ":" + value;
    }
}
