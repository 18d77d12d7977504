/*
 * Carries the three strings of one upload entry, url, objectKey and encryptionKey, as a
 * Jackson-mapped model that code can also build by chaining the fluent methods, each of which sets
 * one field and returns this. All three fields are optional and start as null. They use
 * USE_DEFAULTS inclusion, so whether a null field appears in the JSON depends on the
 * ObjectMapper's own inclusion setting.
 */
package com.apple.transporter.iris.session.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.annotation.Nullable;

/** Case upload attributes uploads. */
@JsonPropertyOrder({
  // Serialized keys follow this order; any property missing from the list is written after these.
  OfacCaseUploadAttributesUploads.JSON_PROPERTY_URL,
  OfacCaseUploadAttributesUploads.JSON_PROPERTY_OBJECT_KEY,
  OfacCaseUploadAttributesUploads.JSON_PROPERTY_ENCRYPTION_KEY
})
public class OfacCaseUploadAttributesUploads {
  public static final String JSON_PROPERTY_URL = "url";
  private String url;

  public static final String JSON_PROPERTY_OBJECT_KEY = "objectKey";
  private String objectKey;

  public static final String JSON_PROPERTY_ENCRYPTION_KEY = "encryptionKey";
  private String encryptionKey;

  // Fluent form of setUrl for code that builds the object. It returns this, so objectKey and
  // encryptionKey can be chained after it.
  public OfacCaseUploadAttributesUploads url(String url) {
    this.url = url;
    return this;
  }

  /**
   * Get url.
   *
   * @return url
   */
  @Nullable
  @ApiModelProperty("")
  @JsonProperty(JSON_PROPERTY_URL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getUrl() {
    return url;
  }

  // Jackson calls this when reading the url key. Nothing checks the string, so any value, null
  // included, is stored as given.
  @JsonProperty(JSON_PROPERTY_URL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setUrl(String url) {
    this.url = url;
  }

  public OfacCaseUploadAttributesUploads objectKey(String objectKey) {
    this.objectKey = objectKey;
    return this;
  }

  /**
   * Get objectKey.
   *
   * @return objectKey
   */
  @Nullable
  @ApiModelProperty("")
  @JsonProperty(JSON_PROPERTY_OBJECT_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getObjectKey() {
    return objectKey;
  }

  @JsonProperty(JSON_PROPERTY_OBJECT_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setObjectKey(String objectKey) {
    this.objectKey = objectKey;
  }

  public OfacCaseUploadAttributesUploads encryptionKey(String encryptionKey) {
    this.encryptionKey = encryptionKey;
    return this;
  }

  /**
   * Get encryptionKey.
   *
   * @return encryptionKey
   */
  @Nullable
  @ApiModelProperty("")
  @JsonProperty(JSON_PROPERTY_ENCRYPTION_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getEncryptionKey() {
    return encryptionKey;
  }

  @JsonProperty(JSON_PROPERTY_ENCRYPTION_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setEncryptionKey(String encryptionKey) {
    this.encryptionKey = encryptionKey;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires an exact class match, so a subclass instance never compares equal. The three fields
    // are then compared null-safely.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OfacCaseUploadAttributesUploads ofacCaseUploadAttributesUploads =
        (OfacCaseUploadAttributesUploads) o;
    return Objects.equals(this.url, ofacCaseUploadAttributesUploads.url)
        && Objects.equals(this.objectKey, ofacCaseUploadAttributesUploads.objectKey)
        && Objects.equals(this.encryptionKey, ofacCaseUploadAttributesUploads.encryptionKey);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal instances share a hash code.
    return Objects.hash(url, objectKey, encryptionKey);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Each field gets its own line indented four spaces, e.g. "url: null" when url is unset.
    sb.append("class OfacCaseUploadAttributesUploads {\n");

    sb.append("    url: ").append(toIndentedString(url)).append("\n");
    sb.append("    objectKey: ").append(toIndentedString(objectKey)).append("\n");
    sb.append("    encryptionKey: ").append(toIndentedString(encryptionKey)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
