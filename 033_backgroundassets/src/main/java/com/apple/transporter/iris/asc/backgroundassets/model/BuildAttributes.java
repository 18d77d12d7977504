/*
 * Holds the descriptive attributes of a build as a Jackson-mapped object, with one field per JSON
 * property and the property order fixed by the annotation below. Each field can be set through a
 * chainable method that returns this or through a JavaBean setter bound to the same JSON name, so
 * both paths write the same state. equals and hashCode compare and hash all eleven fields, and
 * toString prints them one per line. toUrlQueryString turns the non-null fields into query pairs,
 * flat or bracketed, and hands the nested icon asset its own prefix to render itself.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Attributes that describe a build.
 **/

@JsonPropertyOrder({
    // Jackson writes properties in this order, which matches the order used by equals, hashCode,
    // toString and toUrlQueryString.
    BuildAttributes.JSON_PROPERTY_MIN_OS_VERSION,
    BuildAttributes.JSON_PROPERTY_PROCESSING_STATE,
    BuildAttributes.JSON_PROPERTY_EXPIRED,
    BuildAttributes.JSON_PROPERTY_LS_MINIMUM_SYSTEM_VERSION,
    BuildAttributes.JSON_PROPERTY_ICON_ASSET_TOKEN,
    BuildAttributes.JSON_PROPERTY_USES_NON_EXEMPT_ENCRYPTION,
    BuildAttributes.JSON_PROPERTY_UPLOADED_DATE,
    BuildAttributes.JSON_PROPERTY_VERSION,
    BuildAttributes.JSON_PROPERTY_COMPUTED_MIN_VISION_OS_VERSION,
    BuildAttributes.JSON_PROPERTY_COMPUTED_MIN_MAC_OS_VERSION,
    BuildAttributes.JSON_PROPERTY_EXPIRATION_DATE
})

public class BuildAttributes {
  // The constant is shared by the JSON annotations on the getter and setter, so renaming the wire
  // name here changes both sides together.
  public static final String JSON_PROPERTY_MIN_OS_VERSION = "minOsVersion";
  private String minOsVersion;

  /**
   * The processing status of a build.
   */
  public enum ProcessingStateEnum {
    /**
     * Each constant carries the exact wire string, and fromValue matches that string
     * case-sensitively.
     */
    PROCESSING("PROCESSING"),

    FAILED("FAILED"),

    INVALID("INVALID"),

    VALID("VALID"),

    /**
     * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
     */
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    /**
     * The string written to and read from JSON; it can differ from the constant name, as it does
     * for UNKNOWN_DEFAULT_OPEN_API.
     */
    private final String value;

    ProcessingStateEnum(String value) {
      this.value = value;
    }

    /**
     * Serializes the constant as its wire string rather than its Java name.
     */
    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Jackson calls this factory when reading processingState, so an unrecognized string does not
     * fail deserialization.
     */
    @JsonCreator
    public static ProcessingStateEnum fromValue(String value) {
      // This is a linear scan over the five constants; b.value is never null, so equals with a
      // null argument returns false and falls through.
      for (ProcessingStateEnum b : ProcessingStateEnum.values()) {
        if (b.value.equals(value)) {
            return b;
        }
      }
      // Any input that matched nothing ends up here, including null, the lowercase "valid" and any
      // state the server adds later.
      return UNKNOWN_DEFAULT_OPEN_API;
    }
  }

  public static final String JSON_PROPERTY_PROCESSING_STATE = "processingState";
  // Left null when the property is absent, which is distinct from UNKNOWN_DEFAULT_OPEN_API, the
  // value an unrecognized string produces.
  private ProcessingStateEnum processingState;

  public static final String JSON_PROPERTY_EXPIRED = "expired";
  // Boxed so that null (not sent) stays distinct from false; toUrlQueryString skips null but
  // writes false as "false".
  private Boolean expired;

  public static final String JSON_PROPERTY_LS_MINIMUM_SYSTEM_VERSION = "lsMinimumSystemVersion";
  private String lsMinimumSystemVersion;

  public static final String JSON_PROPERTY_ICON_ASSET_TOKEN = "iconAssetToken";
  // A nested model object; it takes part in equals, hashCode and toString through its own methods,
  // and in the query string through its own toUrlQueryString.
  private ImageAsset iconAssetToken;

  /**
   * A flag that indicates whether the build uses non-exempt encryption.
   */

  public static final String JSON_PROPERTY_USES_NON_EXEMPT_ENCRYPTION = "usesNonExemptEncryption";
  private Boolean usesNonExemptEncryption;

  /**
   * The date the build was uploaded.
   */

  public static final String JSON_PROPERTY_UPLOADED_DATE = "uploadedDate";
  // Parsed by Jackson into an OffsetDateTime, so the UTC offset is kept and takes part in equals.
  private OffsetDateTime uploadedDate;

  public static final String JSON_PROPERTY_VERSION = "version";
  private String version;

  public static final String JSON_PROPERTY_COMPUTED_MIN_VISION_OS_VERSION = "computedMinVisionOsVersion";
  private String computedMinVisionOsVersion;

  public static final String JSON_PROPERTY_COMPUTED_MIN_MAC_OS_VERSION = "computedMinMacOsVersion";
  private String computedMinMacOsVersion;

  /**
   * The date the build will expire.
   */

  public static final String JSON_PROPERTY_EXPIRATION_DATE = "expirationDate";
  private OffsetDateTime expirationDate;


  // The chainable form assigns the same field as setMinOsVersion and returns this, so calls can be
  // strung together; every other property follows the same pair pattern.
  public BuildAttributes minOsVersion(String minOsVersion) {
    this.minOsVersion = minOsVersion;
    return this;
   }

   /**
   * The minimum operating system (OS) version required to use platform features of the build.
   * @return minOsVersion
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_MIN_OS_VERSION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public String getMinOsVersion() {
    return minOsVersion;
  }


  // Jackson uses this annotated setter when reading JSON; USE_DEFAULTS leaves null handling to the
  // mapper's own inclusion setting.
  @JsonProperty(JSON_PROPERTY_MIN_OS_VERSION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setMinOsVersion(String minOsVersion) {
    this.minOsVersion = minOsVersion;
  }


  public BuildAttributes processingState(ProcessingStateEnum processingState) {
    this.processingState = processingState;
    return this;
   }

   /**
   * The processing status of a build.
   * @return processingState
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_PROCESSING_STATE)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public ProcessingStateEnum getProcessingState() {
    return processingState;
  }


  @JsonProperty(JSON_PROPERTY_PROCESSING_STATE)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setProcessingState(ProcessingStateEnum processingState) {
    this.processingState = processingState;
  }


  public BuildAttributes expired(Boolean expired) {
    this.expired = expired;
    return this;
   }

   /**
   * A Boolean value that indicates whether the build has expired.
   * @return expired
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_EXPIRED)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public Boolean getExpired() {
    return expired;
  }


  @JsonProperty(JSON_PROPERTY_EXPIRED)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setExpired(Boolean expired) {
    this.expired = expired;
  }


  public BuildAttributes lsMinimumSystemVersion(String lsMinimumSystemVersion) {
    this.lsMinimumSystemVersion = lsMinimumSystemVersion;
    return this;
   }

   /**
   * The minimum macOS version required by the build.
   * @return lsMinimumSystemVersion
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_LS_MINIMUM_SYSTEM_VERSION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public String getLsMinimumSystemVersion() {
    return lsMinimumSystemVersion;
  }


  @JsonProperty(JSON_PROPERTY_LS_MINIMUM_SYSTEM_VERSION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setLsMinimumSystemVersion(String lsMinimumSystemVersion) {
    this.lsMinimumSystemVersion = lsMinimumSystemVersion;
  }


  public BuildAttributes iconAssetToken(ImageAsset iconAssetToken) {
    this.iconAssetToken = iconAssetToken;
    return this;
   }

   /**
   * Get iconAssetToken
   * @return iconAssetToken
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_ICON_ASSET_TOKEN)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public ImageAsset getIconAssetToken() {
    return iconAssetToken;
  }


  @JsonProperty(JSON_PROPERTY_ICON_ASSET_TOKEN)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setIconAssetToken(ImageAsset iconAssetToken) {
    this.iconAssetToken = iconAssetToken;
  }


  public BuildAttributes usesNonExemptEncryption(Boolean usesNonExemptEncryption) {
    this.usesNonExemptEncryption = usesNonExemptEncryption;
    return this;
   }

   /**
   * A flag that indicates whether the build uses non-exempt encryption.
   * @return usesNonExemptEncryption
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_USES_NON_EXEMPT_ENCRYPTION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public Boolean getUsesNonExemptEncryption() {
    return usesNonExemptEncryption;
  }


  @JsonProperty(JSON_PROPERTY_USES_NON_EXEMPT_ENCRYPTION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setUsesNonExemptEncryption(Boolean usesNonExemptEncryption) {
    this.usesNonExemptEncryption = usesNonExemptEncryption;
  }


  public BuildAttributes uploadedDate(OffsetDateTime uploadedDate) {
    this.uploadedDate = uploadedDate;
    return this;
   }

   /**
   * The date the build was uploaded.
   * @return uploadedDate
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_UPLOADED_DATE)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public OffsetDateTime getUploadedDate() {
    return uploadedDate;
  }


  @JsonProperty(JSON_PROPERTY_UPLOADED_DATE)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setUploadedDate(OffsetDateTime uploadedDate) {
    this.uploadedDate = uploadedDate;
  }


  public BuildAttributes version(String version) {
    this.version = version;
    return this;
   }

  // Null when the property was not sent or was cleared; callers must check before using the value.
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_VERSION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public String getVersion() {
    return version;
  }


  @JsonProperty(JSON_PROPERTY_VERSION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setVersion(String version) {
    this.version = version;
  }


  public BuildAttributes computedMinVisionOsVersion(String computedMinVisionOsVersion) {
    this.computedMinVisionOsVersion = computedMinVisionOsVersion;
    return this;
   }

   /**
   * The minimum visionOS version required to run the app.
   * @return computedMinVisionOsVersion
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_COMPUTED_MIN_VISION_OS_VERSION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public String getComputedMinVisionOsVersion() {
    return computedMinVisionOsVersion;
  }


  @JsonProperty(JSON_PROPERTY_COMPUTED_MIN_VISION_OS_VERSION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setComputedMinVisionOsVersion(String computedMinVisionOsVersion) {
    this.computedMinVisionOsVersion = computedMinVisionOsVersion;
  }


  public BuildAttributes computedMinMacOsVersion(String computedMinMacOsVersion) {
    this.computedMinMacOsVersion = computedMinMacOsVersion;
    return this;
   }

   /**
   * The minimum macOS version required to run the app.
   * @return computedMinMacOsVersion
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_COMPUTED_MIN_MAC_OS_VERSION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public String getComputedMinMacOsVersion() {
    return computedMinMacOsVersion;
  }


  @JsonProperty(JSON_PROPERTY_COMPUTED_MIN_MAC_OS_VERSION)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setComputedMinMacOsVersion(String computedMinMacOsVersion) {
    this.computedMinMacOsVersion = computedMinMacOsVersion;
  }


  public BuildAttributes expirationDate(OffsetDateTime expirationDate) {
    this.expirationDate = expirationDate;
    return this;
   }

   /**
   * The date the build will expire.
   * @return expirationDate
  **/
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_EXPIRATION_DATE)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public OffsetDateTime getExpirationDate() {
    return expirationDate;
  }


  @JsonProperty(JSON_PROPERTY_EXPIRATION_DATE)
  @JsonInclude(JsonInclude.Include.USE_DEFAULTS)
  public void setExpirationDate(OffsetDateTime expirationDate) {
    this.expirationDate = expirationDate;
  }


  // Value equality over all eleven fields, and Objects.equals treats two null fields as equal.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class check means an instance of a subclass is never equal to a plain
    // BuildAttributes, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BuildAttributes buildAttributes = (BuildAttributes) o;
    // The expired field compares with Boolean.equals, so null and false differ, and uploadedDate
    // and expirationDate compare with OffsetDateTime.equals, which also requires the same offset.
    return Objects.equals(this.minOsVersion, buildAttributes.minOsVersion) &&
        Objects.equals(this.processingState, buildAttributes.processingState) &&
        Objects.equals(this.expired, buildAttributes.expired) &&
        Objects.equals(this.lsMinimumSystemVersion, buildAttributes.lsMinimumSystemVersion) &&
        Objects.equals(this.iconAssetToken, buildAttributes.iconAssetToken) &&
        Objects.equals(this.usesNonExemptEncryption, buildAttributes.usesNonExemptEncryption) &&
        Objects.equals(this.uploadedDate, buildAttributes.uploadedDate) &&
        Objects.equals(this.version, buildAttributes.version) &&
        Objects.equals(this.computedMinVisionOsVersion, buildAttributes.computedMinVisionOsVersion) &&
        Objects.equals(this.computedMinMacOsVersion, buildAttributes.computedMinMacOsVersion) &&
        Objects.equals(this.expirationDate, buildAttributes.expirationDate);
  }

  // Hashes the same fields that equals compares, so equal objects share a hash code, as hash-based
  // collections require.
  @Override
  public int hashCode() {
    // Objects.hash takes null elements, so a fully empty instance still hashes without error.
    return Objects.hash(minOsVersion, processingState, expired, lsMinimumSystemVersion, iconAssetToken, usesNonExemptEncryption, uploadedDate, version, computedMinVisionOsVersion, computedMinMacOsVersion, expirationDate);
  }

  // Produces one line per field; nested objects such as iconAssetToken are indented under their
  // label by toIndentedString.
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class BuildAttributes {\n");
    sb.append("    minOsVersion: ").append(toIndentedString(minOsVersion)).append("\n");
    sb.append("    processingState: ").append(toIndentedString(processingState)).append("\n");
    sb.append("    expired: ").append(toIndentedString(expired)).append("\n");
    sb.append("    lsMinimumSystemVersion: ").append(toIndentedString(lsMinimumSystemVersion)).append("\n");
    sb.append("    iconAssetToken: ").append(toIndentedString(iconAssetToken)).append("\n");
    sb.append("    usesNonExemptEncryption: ").append(toIndentedString(usesNonExemptEncryption)).append("\n");
    sb.append("    uploadedDate: ").append(toIndentedString(uploadedDate)).append("\n");
    sb.append("    version: ").append(toIndentedString(version)).append("\n");
    sb.append("    computedMinVisionOsVersion: ").append(toIndentedString(computedMinVisionOsVersion)).append("\n");
    sb.append("    computedMinMacOsVersion: ").append(toIndentedString(computedMinMacOsVersion)).append("\n");
    sb.append("    expirationDate: ").append(toIndentedString(expirationDate)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null fields print as the literal text null rather than throwing.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first, so a nested value "a\nb" prints as "a\n    b" beneath
    // its label.
    return o.toString().replace("\n", "\n    ");
  }


  // The no-argument form produces flat pairs with no enclosing name.
  public String toUrlQueryString() {
    return toUrlQueryString(null);
  }

  // Each non-null field becomes one name=value pair joined by &, and null fields are left out
  // entirely, so an empty object yields an empty string.
  public String toUrlQueryString(String prefix) {
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
    // For example, with prefix "build" a minOsVersion of 17 is written as build[minOsVersion]=17,
    // and with a null prefix it is written as minOsVersion=17.
    if (prefix == null) {
      // style=form, explode=true, e.g. /pet?name=cat&type=manx
      prefix = "";
    } else {
      // deepObject style e.g. /pet?id[name]=cat&id[type]=manx
      prefix = prefix + "[";
      // The closing bracket is appended after each field name, so the prefix and suffix together
      // wrap the name in brackets.
      suffix = "]";
      containerSuffix = "]";
      containerPrefix = "[";
    }

    // The joiner adds separators only between entries, so there is no leading or trailing &.
    StringJoiner joiner = new StringJoiner("&");

    // add `minOsVersion` to the URL query string
    if (getMinOsVersion() != null) {
      // URLEncoder encodes for forms and turns a space into "+", which the replaceAll then
      // rewrites as %20; a literal plus in the value was already encoded as %2B, so only spaces
      // are affected. For example, "17 beta" becomes 17%20beta.
      joiner.add(String.format("%sminOsVersion%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getMinOsVersion()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `processingState` to the URL query string
    if (getProcessingState() != null) {
      // String.valueOf calls the enum's toString, so the wire string such as VALID is written, not
      // the constant name.
      joiner.add(String.format("%sprocessingState%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getProcessingState()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `expired` to the URL query string
    if (getExpired() != null) {
      // Boolean values appear as true or false.
      joiner.add(String.format("%sexpired%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getExpired()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `lsMinimumSystemVersion` to the URL query string
    if (getLsMinimumSystemVersion() != null) {
      joiner.add(String.format("%slsMinimumSystemVersion%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getLsMinimumSystemVersion()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `iconAssetToken` to the URL query string
    if (getIconAssetToken() != null) {
      // The nested object gets the field name wrapped in the current brackets as its prefix, for
      // example build[iconAssetToken] or iconAssetToken with no outer prefix, and builds its own
      // pairs from it.
      joiner.add(getIconAssetToken().toUrlQueryString(prefix + "iconAssetToken" + suffix));
    }

    // add `usesNonExemptEncryption` to the URL query string
    if (getUsesNonExemptEncryption() != null) {
      joiner.add(String.format("%susesNonExemptEncryption%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getUsesNonExemptEncryption()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `uploadedDate` to the URL query string
    if (getUploadedDate() != null) {
      // The date is written with OffsetDateTime's ISO-8601 text and then encoded, so an offset
      // such as +02:00 becomes %2B02%3A00.
      joiner.add(String.format("%suploadedDate%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getUploadedDate()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `version` to the URL query string
    if (getVersion() != null) {
      joiner.add(String.format("%sversion%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getVersion()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `computedMinVisionOsVersion` to the URL query string
    if (getComputedMinVisionOsVersion() != null) {
      joiner.add(String.format("%scomputedMinVisionOsVersion%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getComputedMinVisionOsVersion()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `computedMinMacOsVersion` to the URL query string
    if (getComputedMinMacOsVersion() != null) {
      joiner.add(String.format("%scomputedMinMacOsVersion%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getComputedMinMacOsVersion()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `expirationDate` to the URL query string
    if (getExpirationDate() != null) {
      // The expiration date is encoded the same way as uploadedDate, so its offset and colons are
      // percent-encoded too.
      joiner.add(String.format("%sexpirationDate%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getExpirationDate()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // The pairs come out in field declaration order, which matches the JSON property order.
    return joiner.toString();
  }
}
