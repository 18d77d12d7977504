package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The algorithm of a checksum.
 */
public enum ChecksumAlgorithm {
  /**
   * The match is exact, so "md5" in lowercase reads as UNKNOWN_DEFAULT_OPEN_API.
   */
  MD5("MD5"),

  /**
   * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
   */
  UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

  private final String value;

  ChecksumAlgorithm(String value) {
    this.value = value;
  }

  @JsonValue
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @JsonCreator
  public static ChecksumAlgorithm fromValue(String value) {
    // Case-sensitive scan over all constants; null and unmatched strings give
    // UNKNOWN_DEFAULT_OPEN_API instead of an exception.
    for (ChecksumAlgorithm b : ChecksumAlgorithm.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    return UNKNOWN_DEFAULT_OPEN_API;
  }
}
