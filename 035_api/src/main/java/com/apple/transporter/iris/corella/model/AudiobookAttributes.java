package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of an audiobook; the ones this client does not read are kept as they came.
 */
@JsonPropertyOrder({
  // Named properties are written in this order; additional properties follow them.
  AudiobookAttributes.JSON_PROPERTY_VENDOR_ID,
  AudiobookAttributes.JSON_PROPERTY_LAST_UPDATED_DATE
})

public class AudiobookAttributes {
  public static final String JSON_PROPERTY_VENDOR_ID = "vendorId";
  private String vendorId;

  public static final String JSON_PROPERTY_LAST_UPDATED_DATE = "lastUpdatedDate";
  // Parsing the date and keeping its offset depends on how the ObjectMapper is set up for
  // java.time types.
  private OffsetDateTime lastUpdatedDate;

  /**
   * Properties of the object that this client has no field for, kept so that writing the
   * object out again gives what the server sent.
   */
  private Map<String, Object> additionalProperties;

   /**
   * Get vendorId
   * @return vendorId
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_VENDOR_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getVendorId() {
    return vendorId;
  }


  @JsonProperty(JSON_PROPERTY_VENDOR_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setVendorId(String vendorId) {
    this.vendorId = vendorId;
  }

   /**
   * Get lastUpdatedDate
   * @return lastUpdatedDate
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_LAST_UPDATED_DATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public OffsetDateTime getLastUpdatedDate() {
    return lastUpdatedDate;
  }


  @JsonProperty(JSON_PROPERTY_LAST_UPDATED_DATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setLastUpdatedDate(OffsetDateTime lastUpdatedDate) {
    this.lastUpdatedDate = lastUpdatedDate;
  }

  // Jackson calls this for every property with no field of its own.
  @JsonAnySetter
  public void putAdditionalProperty(String key, Object value) {
    // The map is made lazily, so getAdditionalProperties returns null, not an empty map, when the
    // JSON had no extra properties.
    if (this.additionalProperties == null) {
      // Insertion order is kept, so the extras are written back in the order they arrived.
      this.additionalProperties = new LinkedHashMap<>();
    }
    // A repeated key keeps only its last value.
    this.additionalProperties.put(key, value);
  }

  // Entries are written as top-level properties beside the named ones. The live map is returned,
  // so changes made through it change the output.
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }
}
