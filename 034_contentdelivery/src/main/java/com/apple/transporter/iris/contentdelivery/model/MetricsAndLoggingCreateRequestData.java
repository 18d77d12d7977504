/*
 * Models the "data" object of a metrics-and-logging request: a resource type plus the attributes
 * that hold the source application and items. Callers set both through chained fluent setters, and
 * Jackson writes them in the order type, attributes. The nested TypeEnum turns the type between
 * its constant and its wire string. An unrecognised string becomes UNKNOWN_DEFAULT_OPEN_API
 * instead of failing the read.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nullable;

/**
 * The metrics and log items to send.
 */
@JsonPropertyOrder({
  MetricsAndLoggingCreateRequestData.JSON_PROPERTY_TYPE,
  MetricsAndLoggingCreateRequestData.JSON_PROPERTY_ATTRIBUTES
})

public class MetricsAndLoggingCreateRequestData {
  /**
   * The resource type.
   */
  public enum TypeEnum {
    METRICSANDLOGGING("metricsAndLogging"),

    /**
     * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
     */
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    private final String value;

    TypeEnum(String value) {
      this.value = value;
    }

    /**
     * Jackson writes the constant as this string, so METRICSANDLOGGING is sent as
     * "metricsAndLogging".
     */
    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Matches the incoming string against each constant's value by exact, case-sensitive equality.
     * For example, "metricsAndLogging" gives METRICSANDLOGGING, while "MetricsAndLogging" or null
     * matches nothing and gives UNKNOWN_DEFAULT_OPEN_API.
     */
    @JsonCreator
    public static TypeEnum fromValue(String value) {
      for (TypeEnum b : TypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      return UNKNOWN_DEFAULT_OPEN_API;
    }
  }

  public static final String JSON_PROPERTY_TYPE = "type";
  private TypeEnum type;

  public static final String JSON_PROPERTY_ATTRIBUTES = "attributes";
  private MetricsAndLoggingCreateRequestDataAttributes attributes;

  // Sets the type and returns this for chaining; without a call, type stays null.
  public MetricsAndLoggingCreateRequestData type(TypeEnum type) {
    this.type = type;
    return this;
  }

   /**
   * Get type
   * @return type
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public TypeEnum getType() {
    return type;
  }

  // Sets the attributes and returns this, so a caller can chain it after type(...).
  public MetricsAndLoggingCreateRequestData attributes(MetricsAndLoggingCreateRequestDataAttributes attributes) {
    this.attributes = attributes;
    return this;
  }

   /**
   * Get attributes
   * @return attributes
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public MetricsAndLoggingCreateRequestDataAttributes getAttributes() {
    return attributes;
  }
}
