/*
 * Represents one metric or log entry in a metrics-and-logging request. A caller builds it by
 * chaining fluent setters, for example level(LogLevel.INFO).timestamp(...).name(...).message(...),
 * or kpiValue(new BigDecimal("0.5")).kpiValueType(KpiValueType.RATE) for a metric. Each setter
 * stores its argument unchanged and returns this. Nothing checks which fields are filled or
 * whether they belong together. Jackson reads the fields through the getters and writes the keys
 * in the order declared at the top of the class.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.math.BigDecimal;

/**
 * One metric or log item.
 */
@JsonPropertyOrder({
  // Fixes the JSON key order: level first, then timestamp, correlationKey, name, message, and the
  // two KPI fields last.
  MetricsAndLoggingItem.JSON_PROPERTY_LEVEL,
  MetricsAndLoggingItem.JSON_PROPERTY_TIMESTAMP,
  MetricsAndLoggingItem.JSON_PROPERTY_CORRELATION_KEY,
  MetricsAndLoggingItem.JSON_PROPERTY_NAME,
  MetricsAndLoggingItem.JSON_PROPERTY_MESSAGE,
  MetricsAndLoggingItem.JSON_PROPERTY_KPI_VALUE,
  MetricsAndLoggingItem.JSON_PROPERTY_KPI_VALUE_TYPE
})

public class MetricsAndLoggingItem {
  public static final String JSON_PROPERTY_LEVEL = "level";
  // Only INFO exists in LogLevel, so this is either INFO or null.
  private LogLevel level;

  public static final String JSON_PROPERTY_TIMESTAMP = "timestamp";
  // Kept as a plain string, so no date format is checked or applied; it is sent exactly as given.
  private String timestamp;

  public static final String JSON_PROPERTY_CORRELATION_KEY = "correlationKey";
  // Sent as given; no code here builds it or checks it against other items.
  private String correlationKey;

  public static final String JSON_PROPERTY_NAME = "name";
  private String name;

  public static final String JSON_PROPERTY_MESSAGE = "message";
  private String message;

  public static final String JSON_PROPERTY_KPI_VALUE = "kpiValue";
  // BigDecimal keeps the decimal value exactly, so 0.1 stays 0.1 and picks up no binary rounding
  // before it is written.
  private BigDecimal kpiValue;

  public static final String JSON_PROPERTY_KPI_VALUE_TYPE = "kpiValueType";
  // Only RATE exists in KpiValueType, so this is either RATE or null.
  private KpiValueType kpiValueType;

  // Stores the level and returns this; the other fluent setters below follow the same pattern.
  public MetricsAndLoggingItem level(LogLevel level) {
    this.level = level;
    return this;
  }

   /**
   * Get level
   * @return level
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_LEVEL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public LogLevel getLevel() {
    return level;
  }

  public MetricsAndLoggingItem timestamp(String timestamp) {
    this.timestamp = timestamp;
    return this;
  }

   /**
   * Get timestamp
   * @return timestamp
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_TIMESTAMP)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getTimestamp() {
    return timestamp;
  }

  public MetricsAndLoggingItem correlationKey(String correlationKey) {
    this.correlationKey = correlationKey;
    return this;
  }

   /**
   * Get correlationKey
   * @return correlationKey
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_CORRELATION_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getCorrelationKey() {
    return correlationKey;
  }

  public MetricsAndLoggingItem name(String name) {
    this.name = name;
    return this;
  }

   /**
   * Get name
   * @return name
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getName() {
    return name;
  }

  public MetricsAndLoggingItem message(String message) {
    this.message = message;
    return this;
  }

   /**
   * Get message
   * @return message
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_MESSAGE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getMessage() {
    return message;
  }

  // Stores the value with no range or scale check, so negative or very large values pass through.
  public MetricsAndLoggingItem kpiValue(BigDecimal kpiValue) {
    this.kpiValue = kpiValue;
    return this;
  }

   /**
   * Get kpiValue
   * @return kpiValue
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_KPI_VALUE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BigDecimal getKpiValue() {
    return kpiValue;
  }

  // Nothing ties this to kpiValue; a type can be set without a value, and a value without a type.
  public MetricsAndLoggingItem kpiValueType(KpiValueType kpiValueType) {
    this.kpiValueType = kpiValueType;
    return this;
  }

   /**
   * Get kpiValueType
   * @return kpiValueType
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_KPI_VALUE_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public KpiValueType getKpiValueType() {
    return kpiValueType;
  }
}
