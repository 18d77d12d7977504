/*
 * Holds the six relationship objects of an app as a Jackson-mapped bean, with fluent setters for
 * chaining and plain getters and setters annotated for JSON. Serialization order follows the
 * JsonPropertyOrder list, and equals, hashCode and toString all cover the same six fields.
 * toUrlQueryString flattens the non-null relationships into one ampersand-joined query string. It
 * asks each relationship to render itself under a name built from an optional prefix.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Fixes the order in which Jackson writes the properties, whatever order the fields are declared
 * in.
 */
@JsonPropertyOrder({
  AppRelationships.JSON_PROPERTY_REVIEW_SUBMISSIONS,
  AppRelationships.JSON_PROPERTY_APP_AVAILABILITY,
  AppRelationships.JSON_PROPERTY_BUILD_UPLOADS,
  AppRelationships.JSON_PROPERTY_PRE_RELEASE_VERSIONS,
  AppRelationships.JSON_PROPERTY_BUILDS,
  AppRelationships.JSON_PROPERTY_BACKGROUND_ASSETS})
public class AppRelationships {
  /**
   * Serialized name for the {@code reviewSubmissions} property
   */
  public static final String JSON_PROPERTY_REVIEW_SUBMISSIONS = "reviewSubmissions";
  /**
   * Serialized name for the {@code appAvailability} property
   */
  public static final String JSON_PROPERTY_APP_AVAILABILITY = "appAvailability";
  /**
   * Serialized name for the {@code buildUploads} property
   */
  public static final String JSON_PROPERTY_BUILD_UPLOADS = "buildUploads";
  /**
   * Serialized name for the {@code preReleaseVersions} property
   */
  public static final String JSON_PROPERTY_PRE_RELEASE_VERSIONS = "preReleaseVersions";
  /**
   * Serialized name for the {@code builds} property
   */
  public static final String JSON_PROPERTY_BUILDS = "builds";
  /**
   * Serialized name for the {@code backgroundAssets} property
   */
  public static final String JSON_PROPERTY_BACKGROUND_ASSETS = "backgroundAssets";

  // Every relationship starts as null and stays null unless set; null ones are skipped by
  // toUrlQueryString.
  private AppRelationshipsReviewSubmissions reviewSubmissions;

  private AppRelationshipsAppAvailability appAvailability;

  private AppRelationshipsAppAvailability buildUploads;

  private AppRelationshipsPreReleaseVersions preReleaseVersions;

  private AppRelationshipsBuilds builds;

  private AppRelationshipsAppAvailability backgroundAssets;

  // No-argument constructor so Jackson can create an empty instance and then fill it through the
  // annotated setters.
  public AppRelationships() {
  }

  // Fluent form of setReviewSubmissions: it returns this so calls can be chained, e.g. new
  // AppRelationships().builds(b).appAvailability(a).
  public AppRelationships reviewSubmissions(AppRelationshipsReviewSubmissions reviewSubmissions) {
    this.reviewSubmissions = reviewSubmissions;
    return this;
  }

  /**
   * Get reviewSubmissions
   * @return reviewSubmissions
   */
  @Nullable
  @JsonProperty(JSON_PROPERTY_REVIEW_SUBMISSIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AppRelationshipsReviewSubmissions getReviewSubmissions() {
    return reviewSubmissions;
  }


  // USE_DEFAULTS on both getter and setter means whether a null is written follows the mapper's or
  // class's settings, not a rule for this property alone.
  @JsonProperty(JSON_PROPERTY_REVIEW_SUBMISSIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setReviewSubmissions(AppRelationshipsReviewSubmissions reviewSubmissions) {
    this.reviewSubmissions = reviewSubmissions;
  }


  public AppRelationships appAvailability(AppRelationshipsAppAvailability appAvailability) {
    this.appAvailability = appAvailability;
    return this;
  }

  /**
   * Get appAvailability
   * @return appAvailability
   */
  @Nullable
  @JsonProperty(JSON_PROPERTY_APP_AVAILABILITY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AppRelationshipsAppAvailability getAppAvailability() {
    return appAvailability;
  }


  @JsonProperty(JSON_PROPERTY_APP_AVAILABILITY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAppAvailability(AppRelationshipsAppAvailability appAvailability) {
    this.appAvailability = appAvailability;
  }


  public AppRelationships buildUploads(AppRelationshipsAppAvailability buildUploads) {
    this.buildUploads = buildUploads;
    return this;
  }

  /**
   * Get buildUploads
   * @return buildUploads
   */
  @Nullable
  @JsonProperty(JSON_PROPERTY_BUILD_UPLOADS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AppRelationshipsAppAvailability getBuildUploads() {
    return buildUploads;
  }


  @JsonProperty(JSON_PROPERTY_BUILD_UPLOADS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setBuildUploads(AppRelationshipsAppAvailability buildUploads) {
    this.buildUploads = buildUploads;
  }


  public AppRelationships preReleaseVersions(AppRelationshipsPreReleaseVersions preReleaseVersions) {
    this.preReleaseVersions = preReleaseVersions;
    return this;
  }

  /**
   * Get preReleaseVersions
   * @return preReleaseVersions
   */
  @Nullable
  @JsonProperty(JSON_PROPERTY_PRE_RELEASE_VERSIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AppRelationshipsPreReleaseVersions getPreReleaseVersions() {
    return preReleaseVersions;
  }


  @JsonProperty(JSON_PROPERTY_PRE_RELEASE_VERSIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPreReleaseVersions(AppRelationshipsPreReleaseVersions preReleaseVersions) {
    this.preReleaseVersions = preReleaseVersions;
  }


  public AppRelationships builds(AppRelationshipsBuilds builds) {
    this.builds = builds;
    return this;
  }

  /**
   * Get builds
   * @return builds
   */
  @Nullable
  @JsonProperty(JSON_PROPERTY_BUILDS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AppRelationshipsBuilds getBuilds() {
    return builds;
  }


  @JsonProperty(JSON_PROPERTY_BUILDS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setBuilds(AppRelationshipsBuilds builds) {
    this.builds = builds;
  }


  public AppRelationships backgroundAssets(AppRelationshipsAppAvailability backgroundAssets) {
    this.backgroundAssets = backgroundAssets;
    return this;
  }

  /**
   * Get backgroundAssets
   * @return backgroundAssets
   */
  @Nullable
  @JsonProperty(JSON_PROPERTY_BACKGROUND_ASSETS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AppRelationshipsAppAvailability getBackgroundAssets() {
    return backgroundAssets;
  }


  @JsonProperty(JSON_PROPERTY_BACKGROUND_ASSETS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setBackgroundAssets(AppRelationshipsAppAvailability backgroundAssets) {
    this.backgroundAssets = backgroundAssets;
  }


  // Compares classes with getClass rather than instanceof, so an instance of a subclass never
  // equals a plain AppRelationships.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AppRelationships appRelationships = (AppRelationships) o;
    // Compares field by field with Objects.equals, which treats two nulls as equal.
    return Objects.equals(this.reviewSubmissions, appRelationships.reviewSubmissions) &&
        Objects.equals(this.appAvailability, appRelationships.appAvailability) &&
        Objects.equals(this.buildUploads, appRelationships.buildUploads) &&
        Objects.equals(this.preReleaseVersions, appRelationships.preReleaseVersions) &&
        Objects.equals(this.builds, appRelationships.builds) &&
        Objects.equals(this.backgroundAssets, appRelationships.backgroundAssets);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal objects always have equal hashes.
    return Objects.hash(reviewSubmissions, appAvailability, buildUploads, preReleaseVersions, builds, backgroundAssets);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Multi-line debug text in which nested objects are indented by toIndentedString.
    sb.append("class AppRelationships {\n");
    sb.append("    reviewSubmissions: ").append(toIndentedString(reviewSubmissions)).append("\n");
    sb.append("    appAvailability: ").append(toIndentedString(appAvailability)).append("\n");
    sb.append("    buildUploads: ").append(toIndentedString(buildUploads)).append("\n");
    sb.append("    preReleaseVersions: ").append(toIndentedString(preReleaseVersions)).append("\n");
    sb.append("    builds: ").append(toIndentedString(builds)).append("\n");
    sb.append("    backgroundAssets: ").append(toIndentedString(backgroundAssets)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the word null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Example: a nested value whose toString is "a", newline, "b" becomes "a", newline, four
    // spaces, "b", so its later lines line up under this object's fields.
    return o.toString().replace("\n", "\n    ");
  }

  public String toUrlQueryString() {
    // A null prefix selects the flat form, where each child name is used bare.
    return toUrlQueryString(null);
  }

  public String toUrlQueryString(String prefix) {
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
    // Example: with a null prefix the children are named reviewSubmissions, builds and so on; with
    // prefix relationships they become relationships[reviewSubmissions], relationships[builds].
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

    // Parts are joined with & in the same order as JsonPropertyOrder; when every field is null the
    // result is an empty string.
    StringJoiner joiner = new StringJoiner("&");

    // add `reviewSubmissions` to the URL query string
    if (getReviewSubmissions() != null) {
      // Each child renders its own query pairs under the composed name, so nested keys build up
      // one bracket level per object.
      joiner.add(getReviewSubmissions().toUrlQueryString(prefix + "reviewSubmissions" + suffix));
    }

    // add `appAvailability` to the URL query string
    if (getAppAvailability() != null) {
      joiner.add(getAppAvailability().toUrlQueryString(prefix + "appAvailability" + suffix));
    }

    // add `buildUploads` to the URL query string
    if (getBuildUploads() != null) {
      joiner.add(getBuildUploads().toUrlQueryString(prefix + "buildUploads" + suffix));
    }

    // add `preReleaseVersions` to the URL query string
    if (getPreReleaseVersions() != null) {
      joiner.add(getPreReleaseVersions().toUrlQueryString(prefix + "preReleaseVersions" + suffix));
    }

    // add `builds` to the URL query string
    if (getBuilds() != null) {
      joiner.add(getBuilds().toUrlQueryString(prefix + "builds" + suffix));
    }

    // add `backgroundAssets` to the URL query string
    if (getBackgroundAssets() != null) {
      joiner.add(getBackgroundAssets().toUrlQueryString(prefix + "backgroundAssets" + suffix));
    }

    // Parts are concatenated with & and no further encoding is applied at this level.
    return joiner.toString();
  }
  
}
