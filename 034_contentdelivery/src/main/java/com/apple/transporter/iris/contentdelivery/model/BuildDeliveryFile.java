package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * The data structure that represents the buildDeliveryFiles resource.
 */
@JsonPropertyOrder({
  // This type is filled by Jackson through the annotated setters below. It also renders itself as
  // query parameters in toUrlQueryString.
  BuildDeliveryFile.JSON_PROPERTY_TYPE,
  BuildDeliveryFile.JSON_PROPERTY_ID,
  BuildDeliveryFile.JSON_PROPERTY_ATTRIBUTES
})

public class BuildDeliveryFile {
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

    /**
     * toUrlQueryString relies on this returning the wire string, so the query carries
     * "buildDeliveryFiles" and not the constant name BUILDDELIVERYFILES.
     */
    @Override
    public String toString() {
      return String.valueOf(value);
    }

    @JsonCreator
    public static TypeEnum fromValue(String value) {
      for (TypeEnum b : TypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      return UNKNOWN_DEFAULT_OPEN_API;
    }

    /**
     * True for the value a type string unknown to this client maps to; the oneOf wrappers use it
     * to count only objects of a known type as a match.
     */
    public boolean isUnknownDefaultCase() {
      return this == UNKNOWN_DEFAULT_OPEN_API;
    }
  }

  public static final String JSON_PROPERTY_TYPE = "type";
  private TypeEnum type;

  public static final String JSON_PROPERTY_ID = "id";
  private String id;

  public static final String JSON_PROPERTY_ATTRIBUTES = "attributes";
  private BuildDeliveryFileAttributes attributes;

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

  public BuildDeliveryFileAttributes getAttributes() {
    return attributes;
  }


  @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAttributes(BuildDeliveryFileAttributes attributes) {
    this.attributes = attributes;
  }


  /**
   * Convert the instance into URL query string.
   *
   * @param prefix prefix of the query string
   * @return URL query string
   */
  public String toUrlQueryString(String prefix) {
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
    // A null prefix gives flat keys such as type=…. Any other prefix nests every key inside it,
    // e.g. prefix "data" gives data[type]=buildDeliveryFiles.
    if (prefix == null) {
      // style=form, explode=true, e.g. /pet?name=cat&type=manx
      prefix = "";
    } else {
      // deepObject style e.g. /pet?id[name]=cat&id[type]=manx
      prefix = prefix + "[";
      suffix = "]";
      containerSuffix = "]";
      containerPrefix = "[";
    }

    // Null fields are skipped entirely, so an object with nothing set yields an empty string.
    StringJoiner joiner = new StringJoiner("&");

    // add `type` to the URL query string
    if (getType() != null) {
      // URLEncoder uses form encoding and turns spaces into '+'. The replace turns those into %20,
      // while a literal '+' has already become %2B and is left alone, e.g. "a b+c" → a%20b%2Bc.
      joiner.add(String.format("%stype%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getType()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `id` to the URL query string
    if (getId() != null) {
      joiner.add(String.format("%sid%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getId()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `attributes` to the URL query string
    if (getAttributes() != null) {
      // Passes the full nested key down. With a null prefix this is "attributes", which the child
      // expands to attributes[fileName]=…; with prefix "data" it is "data[attributes]".
      joiner.add(getAttributes().toUrlQueryString(prefix + "attributes" + suffix));
    }

    return joiner.toString();
  }
}
