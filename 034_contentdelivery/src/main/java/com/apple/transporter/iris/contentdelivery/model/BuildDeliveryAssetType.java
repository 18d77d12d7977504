package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The kind of file a build delivery file holds.
 */
public enum BuildDeliveryAssetType {
  ASSET("ASSET"),

  ASSET_DESCRIPTION("ASSET_DESCRIPTION"),

  /**
   * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
   */
  UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

  private final String value;

  BuildDeliveryAssetType(String value) {
    this.value = value;
  }

  @JsonValue
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  /**
   * Matching is exact and case-sensitive. Any other string, including null (equals never matches
   * it), yields UNKNOWN_DEFAULT_OPEN_API instead of an error, e.g. "asset" →
   * UNKNOWN_DEFAULT_OPEN_API.
   */
  @JsonCreator
  public static BuildDeliveryAssetType fromValue(String value) {
    for (BuildDeliveryAssetType b : BuildDeliveryAssetType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    return UNKNOWN_DEFAULT_OPEN_API;
  }
}
