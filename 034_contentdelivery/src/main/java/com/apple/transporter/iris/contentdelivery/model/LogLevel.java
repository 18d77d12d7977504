/*
 * Lists the levels a log item can carry; Jackson writes each constant as its string through
 * getValue, which toString also returns.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The level of a log item.
 */
public enum LogLevel {
  INFO("INFO");

  private final String value;

  LogLevel(String value) {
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
}
