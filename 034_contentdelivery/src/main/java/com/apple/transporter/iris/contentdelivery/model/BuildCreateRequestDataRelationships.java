/*
 * Wraps the link from a new build to its app under the single key "app", set through the fluent
 * app method and read by Jackson through getApp.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The app the build belongs to.
 */
@JsonPropertyOrder({
  BuildCreateRequestDataRelationships.JSON_PROPERTY_APP
})

public class BuildCreateRequestDataRelationships {
  public static final String JSON_PROPERTY_APP = "app";
  private BuildCreateRequestDataRelationshipsApp app;

  // Returns this for chaining; a null argument leaves the relationship unset.
  public BuildCreateRequestDataRelationships app(BuildCreateRequestDataRelationshipsApp app) {
    this.app = app;
    return this;
  }

   /**
   * Get app
   * @return app
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_APP)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildCreateRequestDataRelationshipsApp getApp() {
    return app;
  }
}
