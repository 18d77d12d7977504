/*
 * Wraps a single nullable self link string as a Jackson bean, read and written under the JSON name
 * self.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The link to a resource.
 */
@JsonPropertyOrder({
  ResourceLinks.JSON_PROPERTY_SELF
})

public class ResourceLinks {
  public static final String JSON_PROPERTY_SELF = "self";
  private String self;

   /**
   * Get self
   * @return self
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_SELF)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getSelf() {
    return self;
  }


  @JsonProperty(JSON_PROPERTY_SELF)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSelf(String self) {
    // Stores the link as given; no URI parsing or checks happen here.
    this.self = self;
  }
}
