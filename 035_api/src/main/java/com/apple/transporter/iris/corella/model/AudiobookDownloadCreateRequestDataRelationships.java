/*
 * Wraps the audiobook link of a download create request in an audiobook key, set through the
 * chainable audiobook method.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The audiobook the download is for.
 */
@JsonPropertyOrder({
  AudiobookDownloadCreateRequestDataRelationships.JSON_PROPERTY_AUDIOBOOK
})

public class AudiobookDownloadCreateRequestDataRelationships {
  // The key name constant is shared by the property order and the getter annotation.
  public static final String JSON_PROPERTY_AUDIOBOOK = "audiobook";
  private AudiobookDownloadCreateRequestDataRelationshipsAudiobook audiobook;

  // Returns this so it can be chained; if it is left unset, the getter returns null and a mapper
  // that excludes nulls drops the audiobook key.
  public AudiobookDownloadCreateRequestDataRelationships audiobook(AudiobookDownloadCreateRequestDataRelationshipsAudiobook audiobook) {
    this.audiobook = audiobook;
    return this;
  }

   /**
   * Get audiobook
   * @return audiobook
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_AUDIOBOOK)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AudiobookDownloadCreateRequestDataRelationshipsAudiobook getAudiobook() {
    return audiobook;
  }
}
