package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;

/**
 * The delivery state of an asset and the errors found in it.
 */
@JsonPropertyOrder({
  MediaAssetState.JSON_PROPERTY_STATE,
  MediaAssetState.JSON_PROPERTY_ERRORS
})

public class MediaAssetState {
  /**
   * The delivery state of the asset.
   */
  public enum StateEnum {
    AWAITING_UPLOAD("AWAITING_UPLOAD"),

    UPLOAD_COMPLETE("UPLOAD_COMPLETE"),

    COMPLETE("COMPLETE"),

    /**
     * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
     */
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    private final String value;

    StateEnum(String value) {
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
     * Any string that matches no constant, including null, maps to UNKNOWN_DEFAULT_OPEN_API
     * instead of throwing, so states the server adds later still deserialize.
     */
    @JsonCreator
    public static StateEnum fromValue(String value) {
      for (StateEnum b : StateEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      return UNKNOWN_DEFAULT_OPEN_API;
    }
  }

  public static final String JSON_PROPERTY_STATE = "state";
  private StateEnum state;

  public static final String JSON_PROPERTY_ERRORS = "errors";
  private List<MediaAssetStateErrorsInner> errors;

   /**
   * Get state
   * @return state
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_STATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public StateEnum getState() {
    return state;
  }


  @JsonProperty(JSON_PROPERTY_STATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setState(StateEnum state) {
    this.state = state;
  }

   /**
   * Get errors
   * @return errors
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ERRORS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<MediaAssetStateErrorsInner> getErrors() {
    return errors;
  }


  @JsonProperty(JSON_PROPERTY_ERRORS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setErrors(List<MediaAssetStateErrorsInner> errors) {
    this.errors = errors;
  }


  /**
   * Convert the instance into URL query string.
   *
   * @param prefix prefix of the query string
   * @return URL query string
   */
  public String toUrlQueryString(String prefix) {
    // With a prefix, every key is wrapped in brackets: prefix "asset" gives
    // "asset[state]=COMPLETE", while a null prefix gives "state=COMPLETE".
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

    // add `state` to the URL query string
    if (getState() != null) {
      // String.valueOf uses the enum's toString, so the wire value is encoded. URLEncoder writes
      // spaces as "+", and those are rewritten as %20. A literal plus is already "%2B", so only
      // spaces change.
      joiner.add(String.format("%sstate%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getState()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `errors` to the URL query string
    if (getErrors() != null) {
      // Null elements are skipped. An index is added only in deepObject style: with prefix
      // "asset", element 0 gets "asset[errors][0]", so its code becomes
      // "asset[errors][0][code]=...". Without a prefix, every element gets "errors".
      for (int i = 0; i < getErrors().size(); i++) {
        if (getErrors().get(i) != null) {
          joiner.add(getErrors().get(i).toUrlQueryString(String.format("%serrors%s%s", prefix, suffix,
              "".equals(suffix) ? "" : String.format("%s%d%s", containerPrefix, i, containerSuffix))));
        }
      }
    }

    // Empty when state and errors are both null.
    return joiner.toString();
  }
}
