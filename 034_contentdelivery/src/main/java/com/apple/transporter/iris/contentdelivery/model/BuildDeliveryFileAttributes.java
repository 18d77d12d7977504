/*
 * Describes one build delivery file: asset type, file name, source checksum, delivery state and a
 * list of upload operations, held as a mutable bean that Jackson reads and writes through
 * annotated getter and setter pairs. Besides JSON, toUrlQueryString flattens the same fields into
 * a query string, writing simple values as encoded key=value pairs and handing nested objects and
 * list elements their own prefixed key so they add their own fields the same way.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;

/**
 * Attributes that describe a build delivery file.
 */
@JsonPropertyOrder({
  BuildDeliveryFileAttributes.JSON_PROPERTY_ASSET_TYPE,
  BuildDeliveryFileAttributes.JSON_PROPERTY_FILE_NAME,
  BuildDeliveryFileAttributes.JSON_PROPERTY_SOURCE_FILE_CHECKSUM,
  BuildDeliveryFileAttributes.JSON_PROPERTY_ASSET_DELIVERY_STATE,
  BuildDeliveryFileAttributes.JSON_PROPERTY_UPLOAD_OPERATIONS
})

public class BuildDeliveryFileAttributes {
  public static final String JSON_PROPERTY_ASSET_TYPE = "assetType";
  private BuildDeliveryAssetType assetType;

  public static final String JSON_PROPERTY_FILE_NAME = "fileName";
  private String fileName;

  public static final String JSON_PROPERTY_SOURCE_FILE_CHECKSUM = "sourceFileChecksum";
  // Kept as an opaque string; nothing in this class computes or verifies it.
  private String sourceFileChecksum;

  public static final String JSON_PROPERTY_ASSET_DELIVERY_STATE = "assetDeliveryState";
  private MediaAssetState assetDeliveryState;

  public static final String JSON_PROPERTY_UPLOAD_OPERATIONS = "uploadOperations";
  // Stored by reference as passed to the setter; null and empty both produce no upload-operation
  // pairs in toUrlQueryString.
  private List<DeliveryFileUploadOperation> uploadOperations;

   /**
   * Get assetType
   * @return assetType
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ASSET_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildDeliveryAssetType getAssetType() {
    return assetType;
  }


  @JsonProperty(JSON_PROPERTY_ASSET_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAssetType(BuildDeliveryAssetType assetType) {
    this.assetType = assetType;
  }

   /**
   * Get fileName
   * @return fileName
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_FILE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getFileName() {
    return fileName;
  }


  @JsonProperty(JSON_PROPERTY_FILE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

   /**
   * Get sourceFileChecksum
   * @return sourceFileChecksum
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_SOURCE_FILE_CHECKSUM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getSourceFileChecksum() {
    return sourceFileChecksum;
  }


  @JsonProperty(JSON_PROPERTY_SOURCE_FILE_CHECKSUM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSourceFileChecksum(String sourceFileChecksum) {
    this.sourceFileChecksum = sourceFileChecksum;
  }

   /**
   * Get assetDeliveryState
   * @return assetDeliveryState
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ASSET_DELIVERY_STATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public MediaAssetState getAssetDeliveryState() {
    return assetDeliveryState;
  }


  @JsonProperty(JSON_PROPERTY_ASSET_DELIVERY_STATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAssetDeliveryState(MediaAssetState assetDeliveryState) {
    this.assetDeliveryState = assetDeliveryState;
  }

   /**
   * Get uploadOperations
   * @return uploadOperations
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_UPLOAD_OPERATIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<DeliveryFileUploadOperation> getUploadOperations() {
    return uploadOperations;
  }


  @JsonProperty(JSON_PROPERTY_UPLOAD_OPERATIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setUploadOperations(List<DeliveryFileUploadOperation> uploadOperations) {
    this.uploadOperations = uploadOperations;
  }


  /**
   * Convert the instance into URL query string.
   *
   * @param prefix prefix of the query string
   * @return URL query string
   */
  public String toUrlQueryString(String prefix) {
    // containerPrefix and containerSuffix wrap the list index, and only the deepObject branch sets
    // them, so with no prefix list elements get no index.
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
    // A null prefix means top-level form style with bare keys; any other prefix, e.g. "file",
    // becomes "file[" with suffix "]", so fileName is written as file[fileName]=....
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

    // Pairs are joined with "&" and null fields are skipped, so an instance with every field null
    // yields an empty string.
    StringJoiner joiner = new StringJoiner("&");

    // add `assetType` to the URL query string
    if (getAssetType() != null) {
      // String.valueOf uses the enum's toString, which returns its wire value such as "ASSET".
      // URLEncoder writes spaces as "+", and the replace turns each into "%20"; a literal plus is
      // already encoded as "%2B", so it is not affected.
      joiner.add(String.format("%sassetType%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getAssetType()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `fileName` to the URL query string
    if (getFileName() != null) {
      // Example: fileName "My App.ipa" with a null prefix gives fileName=My%20App.ipa.
      joiner.add(String.format("%sfileName%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getFileName()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `sourceFileChecksum` to the URL query string
    if (getSourceFileChecksum() != null) {
      joiner.add(String.format("%ssourceFileChecksum%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getSourceFileChecksum()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `assetDeliveryState` to the URL query string
    if (getAssetDeliveryState() != null) {
      // The nested state builds its own pairs under the key "assetDeliveryState", or
      // "file[assetDeliveryState]" with prefix "file", and its output is added as one piece of the
      // join.
      joiner.add(getAssetDeliveryState().toUrlQueryString(prefix + "assetDeliveryState" + suffix));
    }

    // add `uploadOperations` to the URL query string
    if (getUploadOperations() != null) {
      // The index i counts null elements too, so keys match list positions: for [null, op] with
      // prefix "file", op gets the key "file[uploadOperations][1]".
      for (int i = 0; i < getUploadOperations().size(); i++) {
        if (getUploadOperations().get(i) != null) {
          // With an empty suffix the index part is dropped, so in form style every element
          // receives the same prefix "uploadOperations".
          joiner.add(getUploadOperations().get(i).toUrlQueryString(String.format("%suploadOperations%s%s", prefix, suffix,
              "".equals(suffix) ? "" : String.format("%s%d%s", containerPrefix, i, containerSuffix))));
        }
      }
    }

    return joiner.toString();
  }
}
