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


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class BuildDeliveryFileCreateRequestDataRelationships {\n");
    sb.append("    build: ").append(toIndentedString(build)).append("\n");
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
