/*
 * Describes the delivery file to create as a resource object with type, attributes and
 * relationships, filled through fluent setters that return this and written by Jackson in that
 * order. The nested TypeEnum maps between its constants and wire strings, so BUILDDELIVERYFILES
 * goes out as "buildDeliveryFiles".
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nullable;

/**
 * The build delivery file to create.
 */
@JsonPropertyOrder({
  BuildDeliveryFileCreateRequestData.JSON_PROPERTY_TYPE,
  BuildDeliveryFileCreateRequestData.JSON_PROPERTY_ATTRIBUTES,
  BuildDeliveryFileCreateRequestData.JSON_PROPERTY_RELATIONSHIPS
})

public class BuildDeliveryFileCreateRequestData {
  /**
   * The resource type.
   */
  public enum TypeEnum {
    BUILDDELIVERYFILES("buildDeliveryFiles"),

    /**
     * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
     */
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    private final String value;

    TypeEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      // Returns the wire string, so string concatenation shows "buildDeliveryFiles" rather than
      // the constant name.
      return String.valueOf(value);
    }

    /**
     * Jackson uses this when reading "type"; it compares the input to each constant's string, e.g.
     * "buildDeliveryFiles" gives BUILDDELIVERYFILES.
     */
    @JsonCreator
    public static TypeEnum fromValue(String value) {
      for (TypeEnum b : TypeEnum.values()) {
        // The comparison is case-sensitive, so "BuildDeliveryFiles" does not match.
        if (b.value.equals(value)) {
          return b;
        }
      }
      // No match, including a null input, yields UNKNOWN_DEFAULT_OPEN_API rather than an
      // exception, so reading JSON with an unfamiliar type still succeeds.
      return UNKNOWN_DEFAULT_OPEN_API;
    }
  }

  public static final String JSON_PROPERTY_TYPE = "type";
  private TypeEnum type;

  public static final String JSON_PROPERTY_ATTRIBUTES = "attributes";
  private BuildDeliveryFileCreateRequestDataAttributes attributes;

  public static final String JSON_PROPERTY_RELATIONSHIPS = "relationships";
  private BuildDeliveryFileCreateRequestDataRelationships relationships;

  // Each part starts null; a chain like
  // type(TypeEnum.BUILDDELIVERYFILES).attributes(a).relationships(r) fills all three.
  public BuildDeliveryFileCreateRequestData type(TypeEnum type) {
    this.type = type;
    return this;
  }

   /**
   * Get type
   * @return type
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public TypeEnum getType() {
    return type;
  }

  public BuildDeliveryFileCreateRequestData attributes(BuildDeliveryFileCreateRequestDataAttributes attributes) {
    this.attributes = attributes;
    return this;
  }

   /**
   * Get attributes
   * @return attributes
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildDeliveryFileCreateRequestDataAttributes getAttributes() {
    return attributes;
  }

  public BuildDeliveryFileCreateRequestData relationships(BuildDeliveryFileCreateRequestDataRelationships relationships) {
    this.relationships = relationships;
    return this;
  }

   /**
   * Get relationships
   * @return relationships
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_RELATIONSHIPS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildDeliveryFileCreateRequestDataRelationships getRelationships() {
    return relationships;
  }
}
