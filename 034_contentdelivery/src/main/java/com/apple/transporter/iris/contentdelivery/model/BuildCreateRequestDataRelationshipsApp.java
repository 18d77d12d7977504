/*
 * Holds the linkage to the app under the "data" key as a BuildRelationshipsAppData, nested inside
 * BuildCreateRequestDataRelationships; set through the fluent data method and read by Jackson
 * through getData.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The linkage to the app.
 */
@JsonPropertyOrder({
  BuildCreateRequestDataRelationshipsApp.JSON_PROPERTY_DATA
})

public class BuildCreateRequestDataRelationshipsApp {
  public static final String JSON_PROPERTY_DATA = "data";
  private BuildRelationshipsAppData data;

  // Returns this so it chains, e.g. new BuildCreateRequestDataRelationshipsApp().data(appData).
  public BuildCreateRequestDataRelationshipsApp data(BuildRelationshipsAppData data) {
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

  public BuildRelationshipsAppData getData() {
    return data;
  }
}
