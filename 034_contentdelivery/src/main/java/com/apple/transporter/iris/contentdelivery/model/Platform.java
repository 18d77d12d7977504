/*
 * Holds each platform name as it appears in JSON; Jackson writes it through getValue and reads it
 * back through fromValue, which compares strings case-sensitively.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The platform of an app or build.
 */
public enum Platform {
  IOS("IOS"),

  MAC_OS("MAC_OS"),

  TV_OS("TV_OS"),

  VISION_OS("VISION_OS");

  private final String value;

  Platform(String value) {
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
  public static Platform fromValue(String value) {
    for (Platform b : Platform.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    // No fallback constant exists here, so any string without a match, null included, fails
    // deserialization.
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
