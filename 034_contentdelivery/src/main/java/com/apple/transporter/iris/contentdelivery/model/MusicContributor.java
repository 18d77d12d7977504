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
 * The data structure that represents the musicContributors resource.
 */
@JsonPropertyOrder({
  MusicContributor.JSON_PROPERTY_TYPE
})

public class MusicContributor {
  /**
   * The resource type.
   */
  public enum TypeEnum {
    /**
     * The wire value is camelCase "musicContributors", and that string is what serializes.
     */
    MUSICCONTRIBUTORS("musicContributors"),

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
      return String.valueOf(value);
    }

    /**
     * A null or unrecognised type string maps to UNKNOWN_DEFAULT_OPEN_API, so an unexpected type
     * never throws during deserialization.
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
   * Convert the instance into URL query string.
   *
   * @param prefix prefix of the query string
   * @return URL query string
   */
  public String toUrlQueryString(String prefix) {
    // With prefix "contributor" the output is "contributor[type]=musicContributors". With a null
    // prefix it is "type=musicContributors".
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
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

    StringJoiner joiner = new StringJoiner("&");

    // add `type` to the URL query string
    if (getType() != null) {
      // String.valueOf calls the enum's toString, which returns the wire value rather than the
      // constant name.
      joiner.add(String.format("%stype%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getType()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    return joiner.toString();
  }
}
