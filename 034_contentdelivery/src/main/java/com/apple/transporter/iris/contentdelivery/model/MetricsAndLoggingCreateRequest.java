/*
 * Builds the top-level body for a metrics-and-logging request: one data object under the JSON key
 * "data", set by chaining and read by Jackson through getData.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The request body to send metrics and log items.
 */
@JsonPropertyOrder({
  MetricsAndLoggingCreateRequest.JSON_PROPERTY_DATA
})

public class MetricsAndLoggingCreateRequest {
  public static final String JSON_PROPERTY_DATA = "data";
  private MetricsAndLoggingCreateRequestData data;

  // Stores the data object and returns this, so a caller can build the body in one chain; it is
  // the only setter here, so data stays null until it is called.
  public MetricsAndLoggingCreateRequest data(MetricsAndLoggingCreateRequestData data) {
    this.data = data;
    return this;
  }

   /**
   * Get data
   * @return data
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public MetricsAndLoggingCreateRequestData getData() {
    return data;
  }
}
