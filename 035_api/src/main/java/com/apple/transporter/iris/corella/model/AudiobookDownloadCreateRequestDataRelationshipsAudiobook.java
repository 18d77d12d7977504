/*
 * Nests the audiobook's type and id under a data key, giving the request its
 * relationships.audiobook.data path; it is built with the chainable data method.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The linkage to the audiobook.
 */
@JsonPropertyOrder({
  AudiobookDownloadCreateRequestDataRelationshipsAudiobook.JSON_PROPERTY_DATA
})

public class AudiobookDownloadCreateRequestDataRelationshipsAudiobook {
  public static final String JSON_PROPERTY_DATA = "data";
  private AudiobookDeliveryRelationshipsAudiobookData data;

  // Returns this for chaining; the data object reuses the audiobook delivery type-and-id class,
  // whose type enum writes "audiobooks".
  public AudiobookDownloadCreateRequestDataRelationshipsAudiobook data(AudiobookDeliveryRelationshipsAudiobookData data) {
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

  public AudiobookDeliveryRelationshipsAudiobookData getData() {
    return data;
  }
}
