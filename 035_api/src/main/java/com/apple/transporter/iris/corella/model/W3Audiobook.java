/*
 * Models an audiobook manifest with four typed members and an open-ended map for the rest. Jackson
 * fills id, name, readingOrder and resources through their setters and passes every other JSON
 * member to putAdditionalProperty. When the object is written, getAdditionalProperties feeds those
 * stored members back out next to the typed ones.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An audiobook manifest in the W3C Audiobooks format; the members this client does not read are kept as they came.
 */
@JsonPropertyOrder({
  W3Audiobook.JSON_PROPERTY_ID,
  W3Audiobook.JSON_PROPERTY_NAME,
  W3Audiobook.JSON_PROPERTY_READING_ORDER,
  W3Audiobook.JSON_PROPERTY_RESOURCES
})

public class W3Audiobook {
  public static final String JSON_PROPERTY_ID = "id";
  private String id;

  public static final String JSON_PROPERTY_NAME = "name";
  private String name;

  public static final String JSON_PROPERTY_READING_ORDER = "readingOrder";
  // Each entry is its own bean type, which likewise keeps the members it has no field for.
  private List<W3AudiobookReadingOrderInner> readingOrder;

  public static final String JSON_PROPERTY_RESOURCES = "resources";
  private List<W3AudiobookResourcesInner> resources;

  /**
   * Properties of the object that this client has no field for, kept so that writing the
   * object out again gives what the server sent.
   */
  private Map<String, Object> additionalProperties;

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
   * Get readingOrder
   * @return readingOrder
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_READING_ORDER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<W3AudiobookReadingOrderInner> getReadingOrder() {
    return readingOrder;
  }


  @JsonProperty(JSON_PROPERTY_READING_ORDER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setReadingOrder(List<W3AudiobookReadingOrderInner> readingOrder) {
    this.readingOrder = readingOrder;
  }

   /**
   * Get resources
   * @return resources
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_RESOURCES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<W3AudiobookResourcesInner> getResources() {
    return resources;
  }


  @JsonProperty(JSON_PROPERTY_RESOURCES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setResources(List<W3AudiobookResourcesInner> resources) {
    this.resources = resources;
  }

  // Jackson calls this once for each JSON member that has no typed setter here, passing the
  // member's name and its parsed value.
  @JsonAnySetter
  public void putAdditionalProperty(String key, Object value) {
    // The map is created only when the first unknown member arrives. An object read from JSON with
    // no such members, or built by hand, keeps it null.
    if (this.additionalProperties == null) {
      // A LinkedHashMap keeps keys in the order they arrived, so rewritten output lists them in
      // that order.
      this.additionalProperties = new LinkedHashMap<>();
    }
    // A repeated key overwrites the earlier value, so the last one read wins.
    this.additionalProperties.put(key, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    // Returns the live map, not a copy, or null if nothing was stored. Entries a caller adds to it
    // are written out as well.
    return additionalProperties;
  }
}
