/*
 * Holds six relationship links of a background asset version and maps them to and from JSON
 * through Jackson, with the key names taken from the string constants and their order fixed by the
 * property order annotation. Callers fill an instance either through the no-argument constructor
 * and the plain setters, or through the same-named chaining methods that return this instance. The
 * equals, hashCode and toString methods each cover the same six fields. The toUrlQueryString
 * methods flatten the non-null links into one ampersand-joined query string, giving each link a
 * key built from an optional outer prefix.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;
import java.util.StringJoiner;

/** BackgroundAssetVersionRelationships */
@JsonPropertyOrder({
  // Serialized JSON lists the keys in this order, manifestFile first and appStoreRelease last,
  // whatever order the fields were set in.
  BackgroundAssetVersionRelationships.JSON_PROPERTY_MANIFEST_FILE,
  BackgroundAssetVersionRelationships.JSON_PROPERTY_ASSET_FILE,
  BackgroundAssetVersionRelationships.JSON_PROPERTY_INTERNAL_BETA_RELEASE,
  BackgroundAssetVersionRelationships.JSON_PROPERTY_EXTERNAL_BETA_RELEASE,
  BackgroundAssetVersionRelationships.JSON_PROPERTY_BACKGROUND_ASSET_UPLOAD_FILES,
  BackgroundAssetVersionRelationships.JSON_PROPERTY_APP_STORE_RELEASE
})
public class BackgroundAssetVersionRelationships {

  // Each constant serves as the JSON key in the annotations and as the key segment in
  // toUrlQueryString, so renaming one changes both the wire format and the query keys.
  public static final String JSON_PROPERTY_MANIFEST_FILE = "manifestFile";
  private BackgroundAssetVersionRelationshipsManifestFile manifestFile;

  public static final String JSON_PROPERTY_ASSET_FILE = "assetFile";
  // Declared with the same type as manifestFile, so both links accept and return that one class.
  private BackgroundAssetVersionRelationshipsManifestFile assetFile;

  public static final String JSON_PROPERTY_INTERNAL_BETA_RELEASE = "internalBetaRelease";
  private BackgroundAssetVersionRelationshipsInternalBetaRelease internalBetaRelease;

  public static final String JSON_PROPERTY_EXTERNAL_BETA_RELEASE = "externalBetaRelease";
  private BackgroundAssetVersionRelationshipsExternalBetaRelease externalBetaRelease;

  public static final String JSON_PROPERTY_BACKGROUND_ASSET_UPLOAD_FILES =
      "backgroundAssetUploadFiles";
  // Typed as AppRelationshipsAppAvailability, so the chaining method, getter and setter for this
  // link all use that class.
  private AppRelationshipsAppAvailability backgroundAssetUploadFiles;

  public static final String JSON_PROPERTY_APP_STORE_RELEASE = "appStoreRelease";
  private BackgroundAssetVersionRelationshipsAppStoreRelease appStoreRelease;

  // Jackson can use this no-argument constructor and then fill fields through the annotated
  // setters; all six links start as null.
  public BackgroundAssetVersionRelationships() {}

  public BackgroundAssetVersionRelationships manifestFile(
      BackgroundAssetVersionRelationshipsManifestFile manifestFile) {

    // Stores the reference as given, null included, and returns this same object so calls can be
    // chained, for example new BackgroundAssetVersionRelationships().manifestFile(m).assetFile(a).
    this.manifestFile = manifestFile;
    return this;
  }

  /**
   * Get manifestFile
   *
   * @return manifestFile
   */
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_MANIFEST_FILE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public BackgroundAssetVersionRelationshipsManifestFile getManifestFile() {
    // Returns null when the link was never set, and toUrlQueryString then leaves this key out.
    return manifestFile;
  }

  // This setter carries the same JSON key as the getter, so Jackson reads and writes the field
  // under one name.
  @JsonProperty(JSON_PROPERTY_MANIFEST_FILE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setManifestFile(BackgroundAssetVersionRelationshipsManifestFile manifestFile) {
    this.manifestFile = manifestFile;
  }

  public BackgroundAssetVersionRelationships assetFile(
      BackgroundAssetVersionRelationshipsManifestFile assetFile) {

    this.assetFile = assetFile;
    return this;
  }

  /**
   * Get assetFile
   *
   * @return assetFile
   */
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_ASSET_FILE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public BackgroundAssetVersionRelationshipsManifestFile getAssetFile() {
    return assetFile;
  }

  @JsonProperty(JSON_PROPERTY_ASSET_FILE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAssetFile(BackgroundAssetVersionRelationshipsManifestFile assetFile) {
    this.assetFile = assetFile;
  }

  public BackgroundAssetVersionRelationships internalBetaRelease(
      BackgroundAssetVersionRelationshipsInternalBetaRelease internalBetaRelease) {

    this.internalBetaRelease = internalBetaRelease;
    return this;
  }

  /**
   * Get internalBetaRelease
   *
   * @return internalBetaRelease
   */
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_INTERNAL_BETA_RELEASE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public BackgroundAssetVersionRelationshipsInternalBetaRelease getInternalBetaRelease() {
    return internalBetaRelease;
  }

  @JsonProperty(JSON_PROPERTY_INTERNAL_BETA_RELEASE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setInternalBetaRelease(
      BackgroundAssetVersionRelationshipsInternalBetaRelease internalBetaRelease) {
    this.internalBetaRelease = internalBetaRelease;
  }

  public BackgroundAssetVersionRelationships externalBetaRelease(
      BackgroundAssetVersionRelationshipsExternalBetaRelease externalBetaRelease) {

    this.externalBetaRelease = externalBetaRelease;
    return this;
  }

  /**
   * Get externalBetaRelease
   *
   * @return externalBetaRelease
   */
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_EXTERNAL_BETA_RELEASE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public BackgroundAssetVersionRelationshipsExternalBetaRelease getExternalBetaRelease() {
    return externalBetaRelease;
  }

  @JsonProperty(JSON_PROPERTY_EXTERNAL_BETA_RELEASE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setExternalBetaRelease(
      BackgroundAssetVersionRelationshipsExternalBetaRelease externalBetaRelease) {
    this.externalBetaRelease = externalBetaRelease;
  }

  public BackgroundAssetVersionRelationships backgroundAssetUploadFiles(
      AppRelationshipsAppAvailability backgroundAssetUploadFiles) {

    this.backgroundAssetUploadFiles = backgroundAssetUploadFiles;
    return this;
  }

  /**
   * Get backgroundAssetUploadFiles
   *
   * @return backgroundAssetUploadFiles
   */
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_BACKGROUND_ASSET_UPLOAD_FILES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public AppRelationshipsAppAvailability getBackgroundAssetUploadFiles() {
    return backgroundAssetUploadFiles;
  }

  @JsonProperty(JSON_PROPERTY_BACKGROUND_ASSET_UPLOAD_FILES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setBackgroundAssetUploadFiles(
      AppRelationshipsAppAvailability backgroundAssetUploadFiles) {
    this.backgroundAssetUploadFiles = backgroundAssetUploadFiles;
  }

  public BackgroundAssetVersionRelationships appStoreRelease(
      BackgroundAssetVersionRelationshipsAppStoreRelease appStoreRelease) {

    this.appStoreRelease = appStoreRelease;
    return this;
  }

  /**
   * Get appStoreRelease
   *
   * @return appStoreRelease
   */
  @jakarta.annotation.Nullable
  @JsonProperty(JSON_PROPERTY_APP_STORE_RELEASE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public BackgroundAssetVersionRelationshipsAppStoreRelease getAppStoreRelease() {
    return appStoreRelease;
  }

  @JsonProperty(JSON_PROPERTY_APP_STORE_RELEASE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAppStoreRelease(
      BackgroundAssetVersionRelationshipsAppStoreRelease appStoreRelease) {
    this.appStoreRelease = appStoreRelease;
  }

  /** Return true if this BackgroundAssetVersion_relationships object is equal to o. */
  @Override
  public boolean equals(Object o) {
    // A reference to the same object is equal at once, without comparing fields.
    if (this == o) {
      return true;
    }
    // Comparing classes, rather than using instanceof, makes any subclass instance unequal to this
    // class, so equality stays symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BackgroundAssetVersionRelationships backgroundAssetVersionRelationships =
        (BackgroundAssetVersionRelationships) o;
    // Objects.equals treats two null links as equal, so two fresh instances with every field unset
    // compare equal.
    return Objects.equals(this.manifestFile, backgroundAssetVersionRelationships.manifestFile)
        && Objects.equals(this.assetFile, backgroundAssetVersionRelationships.assetFile)
        && Objects.equals(
            this.internalBetaRelease, backgroundAssetVersionRelationships.internalBetaRelease)
        && Objects.equals(
            this.externalBetaRelease, backgroundAssetVersionRelationships.externalBetaRelease)
        && Objects.equals(
            this.backgroundAssetUploadFiles,
            backgroundAssetVersionRelationships.backgroundAssetUploadFiles)
        && Objects.equals(
            this.appStoreRelease, backgroundAssetVersionRelationships.appStoreRelease);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the six fields that equals compares, so equal objects always get equal hash
    // codes, which hash-based sets and maps rely on.
    return Objects.hash(
        manifestFile,
        assetFile,
        internalBetaRelease,
        externalBetaRelease,
        backgroundAssetUploadFiles,
        appStoreRelease);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class BackgroundAssetVersionRelationships {\n");
    // Each field goes on its own line; a null field prints as the word null.
    sb.append("    manifestFile: ").append(toIndentedString(manifestFile)).append("\n");
    sb.append("    assetFile: ").append(toIndentedString(assetFile)).append("\n");
    sb.append("    internalBetaRelease: ")
        .append(toIndentedString(internalBetaRelease))
        .append("\n");
    sb.append("    externalBetaRelease: ")
        .append(toIndentedString(externalBetaRelease))
        .append("\n");
    sb.append("    backgroundAssetUploadFiles: ")
        .append(toIndentedString(backgroundAssetUploadFiles))
        .append("\n");
    sb.append("    appStoreRelease: ").append(toIndentedString(appStoreRelease)).append("\n");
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
    // Only the newlines get four spaces after them, so the first line stays on the label line; for
    // example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

  public String toUrlQueryString() {
    // With no outer prefix, the keys are the bare JSON names, such as manifestFile.
    return toUrlQueryString(null);
  }

  public String toUrlQueryString(String prefix) {
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
    // The prefix decides the key style: null gives bare names, while a prefix such as
    // relationships gives keys like relationships[manifestFile].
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

    // Parts are joined with ampersands; if every link is null nothing is added and the result is
    // the empty string.
    StringJoiner joiner = new StringJoiner("&");

    // add `manifestFile` to the URL query string
    if (getManifestFile() != null) {
      // Each non-null link builds its own part from the composed key, so its nested keys sit under
      // that key; null links add no part.
      joiner.add(
          getManifestFile()
              .toUrlQueryString(prefix + JSON_PROPERTY_MANIFEST_FILE + suffix));
    }

    // add `assetFile` to the URL query string
    if (getAssetFile() != null) {
      joiner.add(
          getAssetFile().toUrlQueryString(prefix + JSON_PROPERTY_ASSET_FILE + suffix));
    }

    // add `internalBetaRelease` to the URL query string
    if (getInternalBetaRelease() != null) {
      joiner.add(
          getInternalBetaRelease()
              .toUrlQueryString(prefix + JSON_PROPERTY_INTERNAL_BETA_RELEASE + suffix));
    }

    // add `externalBetaRelease` to the URL query string
    if (getExternalBetaRelease() != null) {
      joiner.add(
          getExternalBetaRelease()
              .toUrlQueryString(prefix + JSON_PROPERTY_EXTERNAL_BETA_RELEASE + suffix));
    }

    // add `backgroundAssetUploadFiles` to the URL query string
    if (getBackgroundAssetUploadFiles() != null) {
      joiner.add(
          getBackgroundAssetUploadFiles()
              .toUrlQueryString(prefix + JSON_PROPERTY_BACKGROUND_ASSET_UPLOAD_FILES + suffix));
    }

    // add `appStoreRelease` to the URL query string
    if (getAppStoreRelease() != null) {
      joiner.add(
          getAppStoreRelease()
              .toUrlQueryString(prefix + JSON_PROPERTY_APP_STORE_RELEASE + suffix));
    }

    // Parts appear in field order, manifestFile first and appStoreRelease last, matching the JSON
    // property order.
    return joiner.toString();
  }
}
