/*
 * Holds a page of audiobooks read from the data array through Jackson's annotated setter and
 * getter.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A page of audiobooks.
 */
@JsonPropertyOrder({
  AudiobooksResponse.JSON_PROPERTY_DATA
})

public class AudiobooksResponse {
  public static final String JSON_PROPERTY_DATA = "data";
  private List<Audiobook> data;

   /**
   * Get data
   * @return data
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<Audiobook> getData() {
    return data;
  }


  // A missing data key leaves the list null, while an empty array gives an empty list, so callers
  // must check for both.
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setData(List<Audiobook> data) {
    this.data = data;
  }
}
