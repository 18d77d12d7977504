/*
 * Maps an audiobook download resource, an id plus attributes holding the file list, to and from
 * JSON through Jackson's annotated getters and setters.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * An audiobook download resource.
 */
@JsonPropertyOrder({
  // Writes id before attributes, regardless of method order.
  AudiobookDownload.JSON_PROPERTY_ID,
  AudiobookDownload.JSON_PROPERTY_ATTRIBUTES
})

public class AudiobookDownload {
  public static final String JSON_PROPERTY_ID = "id";
  private String id;

  public static final String JSON_PROPERTY_ATTRIBUTES = "attributes";
  private AudiobookDownloadAttributes attributes;

   /**
   * Get id
   * @return id
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getId() {
    return id;
  }


  // Jackson calls this with the JSON id string; a JSON null sets the field to null.
  @JsonProperty(JSON_PROPERTY_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setId(String id) {
    this.id = id;
  }

   /**
   * Get attributes
   * @return attributes
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AudiobookDownloadAttributes getAttributes() {
    return attributes;
  }


  // Attributes stay null when the JSON has no attributes key, so callers must check for null
  // before reading the files.
  @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAttributes(AudiobookDownloadAttributes attributes) {
    this.attributes = attributes;
  }
}
