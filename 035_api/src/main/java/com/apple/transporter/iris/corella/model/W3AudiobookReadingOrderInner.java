package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of the reading order of an audiobook manifest.
 */
@JsonPropertyOrder({
  W3AudiobookReadingOrderInner.JSON_PROPERTY_FILE_SIZE
})

public class W3AudiobookReadingOrderInner {
  public static final String JSON_PROPERTY_FILE_SIZE = "fileSize";
  private Long fileSize;

  /**
   * Properties of the object that this client has no field for, kept so that writing the
   * object out again gives what the server sent.
   */
  private Map<String, Object> additionalProperties;

   /**
   * Get fileSize
   * @return fileSize
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_FILE_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Long getFileSize() {
    return fileSize;
  }


  @JsonProperty(JSON_PROPERTY_FILE_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setFileSize(Long fileSize) {
    this.fileSize = fileSize;
  }

  @JsonAnySetter
  public void putAdditionalProperty(String key, Object value) {
    // The map is created only when the first unknown property arrives, so getAdditionalProperties
    // returns null, not an empty map, for an object that had none.
    if (this.additionalProperties == null) {
      this.additionalProperties = new LinkedHashMap<>();
    }
    // A repeated key replaces the earlier value, and keys are written back in the order they were
    // first seen.
    this.additionalProperties.put(key, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }
}
