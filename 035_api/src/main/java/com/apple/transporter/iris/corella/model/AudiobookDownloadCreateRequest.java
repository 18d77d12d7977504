/*
 * Top-level body for creating an audiobook download; it wraps one data object and is built with
 * the chainable data method.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The request body to create an audiobook download.
 */
@JsonPropertyOrder({
  AudiobookDownloadCreateRequest.JSON_PROPERTY_DATA
})

public class AudiobookDownloadCreateRequest {
  public static final String JSON_PROPERTY_DATA = "data";
  private AudiobookDownloadCreateRequestData data;

  // Returns this so the call can follow the constructor in one expression; a null argument leaves
  // data null.
  public AudiobookDownloadCreateRequest data(AudiobookDownloadCreateRequestData data) {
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

  public AudiobookDownloadCreateRequestData getData() {
    return data;
  }
}
