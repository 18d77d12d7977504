/*
 * Unwraps the data object of an audiobook download response, which Jackson fills through the
 * annotated setter.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The download instructions for one audiobook.
 */
@JsonPropertyOrder({
  AudiobookDownloadResponse.JSON_PROPERTY_DATA
})

public class AudiobookDownloadResponse {
  public static final String JSON_PROPERTY_DATA = "data";
  private AudiobookDownload data;

   /**
   * Get data
   * @return data
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AudiobookDownload getData() {
    return data;
  }


  // Jackson calls this with the parsed data object; if the key is absent, the field stays null.
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setData(AudiobookDownload data) {
    this.data = data;
  }
}
