/*
 * Describes the file to deliver: asset type, name, a Long file size, source checksum and a uti
 * string, each set with a fluent method that returns this and read by Jackson through annotated
 * getters in the listed key order. Values are stored as given, with no check on size, checksum
 * format or name.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The file to deliver.
 */
@JsonPropertyOrder({
  BuildDeliveryFileCreateRequestDataAttributes.JSON_PROPERTY_ASSET_TYPE,
  BuildDeliveryFileCreateRequestDataAttributes.JSON_PROPERTY_FILE_NAME,
  BuildDeliveryFileCreateRequestDataAttributes.JSON_PROPERTY_FILE_SIZE,
  BuildDeliveryFileCreateRequestDataAttributes.JSON_PROPERTY_SOURCE_FILE_CHECKSUM,
  BuildDeliveryFileCreateRequestDataAttributes.JSON_PROPERTY_UTI
})

public class BuildDeliveryFileCreateRequestDataAttributes {
  public static final String JSON_PROPERTY_ASSET_TYPE = "assetType";
  // Serialized as the enum's wire string, e.g. ASSET_DESCRIPTION as "ASSET_DESCRIPTION"; an
  // unknown string read back maps to UNKNOWN_DEFAULT_OPEN_API.
  private BuildDeliveryAssetType assetType;

  public static final String JSON_PROPERTY_FILE_NAME = "fileName";
  private String fileName;

  public static final String JSON_PROPERTY_FILE_SIZE = "fileSize";
  // A boxed Long, so the field can stay null when unset, as distinct from zero; callers unboxing
  // getFileSize must check for null first.
  private Long fileSize;

  public static final String JSON_PROPERTY_SOURCE_FILE_CHECKSUM = "sourceFileChecksum";
  // An opaque string here; this class neither computes nor compares it.
  private String sourceFileChecksum;

  public static final String JSON_PROPERTY_UTI = "uti";
  private String uti;

  public BuildDeliveryFileCreateRequestDataAttributes assetType(BuildDeliveryAssetType assetType) {
    this.assetType = assetType;
    return this;
  }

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

  public BuildDeliveryFileCreateRequestDataAttributes fileName(String fileName) {
    this.fileName = fileName;
    return this;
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

  // Accepts any Long, including zero or negative values, without checking.
  public BuildDeliveryFileCreateRequestDataAttributes fileSize(Long fileSize) {
    this.fileSize = fileSize;
    return this;
  }

   /**
   * Get fileSize
   * @return fileSize
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_FILE_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Long getFileSize() {
    return fileSize;
  }

  public BuildDeliveryFileCreateRequestDataAttributes sourceFileChecksum(String sourceFileChecksum) {
    this.sourceFileChecksum = sourceFileChecksum;
    return this;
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

  // Like the other fluent setters, this overwrites the previous value and returns this, so the
  // chain assetType(t).fileName(n).fileSize(s).sourceFileChecksum(c).uti(u) fills every field.
  public BuildDeliveryFileCreateRequestDataAttributes uti(String uti) {
    this.uti = uti;
    return this;
  }

   /**
   * Get uti
   * @return uti
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_UTI)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getUti() {
    return uti;
  }
}
