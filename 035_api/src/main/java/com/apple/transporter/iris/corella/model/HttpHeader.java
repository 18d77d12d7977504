/*
 * Holds one header as a name and value pair in a mutable Jackson bean. Both members are nullable
 * and are written in the order name, then value.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * An HTTP header to send with a request.
 */
@JsonPropertyOrder({
  HttpHeader.JSON_PROPERTY_NAME,
  HttpHeader.JSON_PROPERTY_VALUE
})

public class HttpHeader {
  public static final String JSON_PROPERTY_NAME = "name";
  // Stored exactly as set: nothing here checks the syntax or case of the name, and a null name or
  // value stays null.
  private String name;

  public static final String JSON_PROPERTY_VALUE = "value";
  private String value;

   /**
   * Get name
   * @return name
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getName() {
    return name;
  }


  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setName(String name) {
    this.name = name;
  }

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


  @JsonProperty(JSON_PROPERTY_VALUE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setValue(String value) {
    // Replaces any earlier value. One object holds one value, so a repeated header needs a
    // separate HttpHeader object.
    this.value = value;
  }
}
