/*
 * Wraps the build linkage under the key "data". The outer relationships class takes an instance in
 * build(...), and data(...) here takes the type-and-id object, giving JSON shaped like
 * {"build":{"data":{...}}}.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The linkage to the build.
 */
@JsonPropertyOrder({
  BuildDeliveryFileCreateRequestDataRelationshipsBuild.JSON_PROPERTY_DATA
})

public class BuildDeliveryFileCreateRequestDataRelationshipsBuild {
  public static final String JSON_PROPERTY_DATA = "data";
  private BuildDeliveryFileRelationshipsBuildData data;

  public BuildDeliveryFileCreateRequestDataRelationshipsBuild data(BuildDeliveryFileRelationshipsBuildData data) {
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

  public BuildDeliveryFileRelationshipsBuildData getData() {
    // Null until data(...) has been called; whether a null is then written depends on the mapper's
    // inclusion setting, since USE_DEFAULTS defers to it.
    return data;
  }
}
