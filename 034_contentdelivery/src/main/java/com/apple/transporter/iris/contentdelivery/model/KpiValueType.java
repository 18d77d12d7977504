package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The kind of value a metric item carries.
 */
public enum KpiValueType {
  RATE("RATE");

  private final String value;

  KpiValueType(String value) {
    this.value = value;
  }

  /**
   * The JSON form is this string rather than the constant name; RATE is the only value.
   */
  @JsonValue
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
