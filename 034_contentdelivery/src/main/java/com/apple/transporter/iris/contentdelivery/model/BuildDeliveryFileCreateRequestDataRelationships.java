/*
 * Holds the relationships object of a build delivery file create request, whose only member is the
 * build linkage; a caller chains build(...) while assembling the request, and Jackson writes it
 * out through the annotated getter.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The build the file belongs to.
 */
@JsonPropertyOrder({
  BuildDeliveryFileCreateRequestDataRelationships.JSON_PROPERTY_BUILD
})

public class BuildDeliveryFileCreateRequestDataRelationships {
  // JSON key shared by the property order annotation and the getter, so the two always name the
  // same key.
  public static final String JSON_PROPERTY_BUILD = "build";
  private BuildDeliveryFileCreateRequestDataRelationshipsBuild build;

  public BuildDeliveryFileCreateRequestDataRelationships build(BuildDeliveryFileCreateRequestDataRelationshipsBuild build) {
    this.build = build;
    return this;
  }

   /**
   * Get build
   * @return build
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_BUILD)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildDeliveryFileCreateRequestDataRelationshipsBuild getBuild() {
    return build;
  }
}
