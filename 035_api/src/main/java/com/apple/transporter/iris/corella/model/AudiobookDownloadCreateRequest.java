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


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AudiobookDownloadCreateRequest {\n");
    sb.append("    data: ").append(toIndentedString(data)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
