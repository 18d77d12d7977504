/*
 * Carries the changes in a build delivery file update; its only change is the uploaded flag, which
 * is set through uploaded(...) and serialised under "uploaded".
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The changes to a build delivery file.
 */
@JsonPropertyOrder({
  BuildDeliveryFileUpdateRequestDataAttributes.JSON_PROPERTY_UPLOADED
})

public class BuildDeliveryFileUpdateRequestDataAttributes {
  public static final String JSON_PROPERTY_UPLOADED = "uploaded";
  // Boxed Boolean, so an unset flag stays null and is distinct from false.
  private Boolean uploaded;

  public BuildDeliveryFileUpdateRequestDataAttributes uploaded(Boolean uploaded) {
    this.uploaded = uploaded;
    return this;
  }

   /**
   * Get uploaded
   * @return uploaded
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_UPLOADED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Boolean getUploaded() {
    return uploaded;
  }
}
