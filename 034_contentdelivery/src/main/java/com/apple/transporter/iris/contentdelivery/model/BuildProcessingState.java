package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The processing state of a build.
 */
public enum BuildProcessingState {
  PROCESSING("PROCESSING"),

  VALID("VALID"),

  /**
   * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
   */
  UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

  private final String value;

  BuildProcessingState(String value) {
    this.value = value;
  }

  /**
   * Serializes as the wire string, which toString returns as well.
   */
  @JsonValue
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @JsonCreator
  public static BuildProcessingState fromValue(String value) {
    for (BuildProcessingState b : BuildProcessingState.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    return UNKNOWN_DEFAULT_OPEN_API;
  }
}
