/*
 * Carries the public key sent when creating an audiobook download; it is set with the chainable
 * publicKey method and written by Jackson under publicKey.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The public key the file keys of the download are encrypted with.
 */
@JsonPropertyOrder({
  AudiobookDownloadCreateRequestDataAttributes.JSON_PROPERTY_PUBLIC_KEY
})

public class AudiobookDownloadCreateRequestDataAttributes {
  public static final String JSON_PROPERTY_PUBLIC_KEY = "publicKey";
  private String publicKey;

  // Stores the key string as given, with no format check or trimming, and returns this for
  // chaining.
  public AudiobookDownloadCreateRequestDataAttributes publicKey(String publicKey) {
    this.publicKey = publicKey;
    return this;
  }

   /**
   * Get publicKey
   * @return publicKey
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_PUBLIC_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getPublicKey() {
    return publicKey;
  }
}
