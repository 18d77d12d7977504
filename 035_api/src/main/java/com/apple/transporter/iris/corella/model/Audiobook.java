/*
 * Maps one audiobook resource to and from JSON through Jackson: a type tag, an id, an attributes
 * object and a links object. Jackson reads each property through its annotated setter and writes
 * it through its annotated getter, in the order listed on the class. Each property's USE_DEFAULTS
 * inclusion defers to the mapper, so under a mapper that excludes nulls, as ApiClient's does,
 * unset properties are left out of the JSON.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nullable;

/**
 * An audiobook resource.
 */
@JsonPropertyOrder({
  // Fixes the written key order to type, id, attributes, links, whatever the order of the getters
  // in the class.
  Audiobook.JSON_PROPERTY_TYPE,
  Audiobook.JSON_PROPERTY_ID,
  Audiobook.JSON_PROPERTY_ATTRIBUTES,
  Audiobook.JSON_PROPERTY_LINKS
})

public class Audiobook {
  /**
   * The resource type.
   */
  public enum TypeEnum {
    AUDIOBOOKS("audiobooks"),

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

    /**
     * Returns the same wire string as getValue, so a mapper that writes enums by toString produces
     * the same JSON.
     */
    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Any string not matching a constant's wire value, such as "ebooks", gives
     * UNKNOWN_DEFAULT_OPEN_API instead of an error; a null argument also falls through to it,
     * since equals(null) is false.
     */
    @JsonCreator
    public static TypeEnum fromValue(String value) {
      for (TypeEnum b : TypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      return UNKNOWN_DEFAULT_OPEN_API;
    }
  }

  // The key names are public constants so that the annotations and the property order share one
  // spelling.
  public static final String JSON_PROPERTY_TYPE = "type";
  private TypeEnum type;

  public static final String JSON_PROPERTY_ID = "id";
  private String id;

  public static final String JSON_PROPERTY_ATTRIBUTES = "attributes";
  private AudiobookAttributes attributes;

  public static final String JSON_PROPERTY_LINKS = "links";
  private ResourceLinks links;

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


  @JsonProperty(JSON_PROPERTY_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setType(TypeEnum type) {
    this.type = type;
  }

   /**
   * Get id
   * @return id
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getId() {
    return id;
  }


  @JsonProperty(JSON_PROPERTY_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setId(String id) {
    this.id = id;
  }

   /**
   * Get attributes
   * @return attributes
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AudiobookAttributes getAttributes() {
    return attributes;
  }


  @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAttributes(AudiobookAttributes attributes) {
    this.attributes = attributes;
  }

   /**
   * Get links
   * @return links
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_LINKS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public ResourceLinks getLinks() {
    return links;
  }


  @JsonProperty(JSON_PROPERTY_LINKS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setLinks(ResourceLinks links) {
    this.links = links;
  }
}
