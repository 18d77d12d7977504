/*
 * Holds the attributes of a metrics-and-logging request: the sending application's name and the
 * list of items to send. Callers fill it by chaining sourceApplication(...) and addItemsItem(...),
 * and Jackson reads it back through the getters. The items list is created lazily on the first
 * add.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The application that sends the items, and the items.
 */
@JsonPropertyOrder({
  MetricsAndLoggingCreateRequestDataAttributes.JSON_PROPERTY_SOURCE_APPLICATION,
  MetricsAndLoggingCreateRequestDataAttributes.JSON_PROPERTY_ITEMS
})

public class MetricsAndLoggingCreateRequestDataAttributes {
  public static final String JSON_PROPERTY_SOURCE_APPLICATION = "sourceApplication";
  private String sourceApplication;

  public static final String JSON_PROPERTY_ITEMS = "items";
  private List<MetricsAndLoggingItem> items;

  // Stores the name as given, with no check, and returns this for chaining.
  public MetricsAndLoggingCreateRequestDataAttributes sourceApplication(String sourceApplication) {
    this.sourceApplication = sourceApplication;
    return this;
  }

   /**
   * Get sourceApplication
   * @return sourceApplication
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_SOURCE_APPLICATION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getSourceApplication() {
    return sourceApplication;
  }

  // Creates the list on the first call only, so getItems returns null until an item is added.
  // After two calls it holds two items in call order, and null or duplicate items are kept as
  // passed.
  public MetricsAndLoggingCreateRequestDataAttributes addItemsItem(MetricsAndLoggingItem itemsItem) {
    if (this.items == null) {
      this.items = new ArrayList<>();
    }
    this.items.add(itemsItem);
    return this;
  }

   /**
   * Get items
   * @return items
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ITEMS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<MetricsAndLoggingItem> getItems() {
    // Returns the stored list itself, so changes a caller makes to it are part of what is
    // serialized.
    return items;
  }
}
