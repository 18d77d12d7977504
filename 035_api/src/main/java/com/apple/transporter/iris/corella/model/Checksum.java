/*
 * Pairs a checksum string with the algorithm that produced it, mapped to the JSON keys value and
 * algorithm through annotated getters and setters.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * A checksum and the algorithm that made it.
 */
@JsonPropertyOrder({
  Checksum.JSON_PROPERTY_VALUE,
  Checksum.JSON_PROPERTY_ALGORITHM
})

public class Checksum {
  public static final String JSON_PROPERTY_VALUE = "value";
  private String value;

  public static final String JSON_PROPERTY_ALGORITHM = "algorithm";
  private ChecksumAlgorithm algorithm;

   /**
   * Get value
   * @return value
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_VALUE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getValue() {
    return value;
  }


  // Stored as the string the server sent, with no decoding or case change.
  @JsonProperty(JSON_PROPERTY_VALUE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setValue(String value) {
    this.value = value;
  }

   /**
   * Get algorithm
   * @return algorithm
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ALGORITHM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public ChecksumAlgorithm getAlgorithm() {
    return algorithm;
  }


  // An algorithm name not listed in ChecksumAlgorithm, such as "SHA256", arrives as
  // UNKNOWN_DEFAULT_OPEN_API rather than failing the read, so a caller that verifies files has to
  // handle that case.
  @JsonProperty(JSON_PROPERTY_ALGORITHM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAlgorithm(ChecksumAlgorithm algorithm) {
    this.algorithm = algorithm;
  }
}
