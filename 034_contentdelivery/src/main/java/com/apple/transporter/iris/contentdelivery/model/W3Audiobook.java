package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An audiobook manifest in the W3C Audiobooks format, kept as the members the server sent.
 */
public class W3Audiobook {
  /**
   * Properties of the object that this client has no field for, kept so that writing the
   * object out again gives what the server sent.
   */
  private Map<String, Object> additionalProperties;

  @JsonAnySetter
  public void putAdditionalProperty(String key, Object value) {
    if (this.additionalProperties == null) {
      this.additionalProperties = new LinkedHashMap<>();
    }
    this.additionalProperties.put(key, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class W3Audiobook {\n");
    sb.append("    additionalProperties: ").append(toIndentedString(additionalProperties)).append("\n");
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
