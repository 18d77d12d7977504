/*
 * Holds a case's list of national ID entries, its birth country and city, and a list of providers,
 * mapped to JSON by Jackson through the annotated getters and setters. Unlike
 * OfacCaseCreateRequestDataAttributes, both lists start as null and every property uses
 * USE_DEFAULTS inclusion. As a result, an object read from JSON that lacked a key keeps that field
 * null. The add...Item methods create a list on first use, so callers can append without calling
 * the list setter first. equals, hashCode and toString cover all four fields.
 */
package com.apple.transporter.iris.session.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/** Model: CaseV2 - attributes. */
@JsonPropertyOrder({
  OfacCaseV2Attributes.JSON_PROPERTY_NATIONAL_IDS,
  OfacCaseV2Attributes.JSON_PROPERTY_BIRTH_COUNTRY,
  OfacCaseV2Attributes.JSON_PROPERTY_BIRTH_CITY,
  OfacCaseV2Attributes.JSON_PROPERTY_PROVIDERS
})
public class OfacCaseV2Attributes {
  public static final String JSON_PROPERTY_NATIONAL_IDS = "nationalIds";
  // Starts null rather than empty, so getNationalIds returns null until nationalIds,
  // setNationalIds or addNationalIdsItem has run. Code reading it must handle null.
  private List<OfacCaseV2AttributesNationalIds> nationalIds = null;

  public static final String JSON_PROPERTY_BIRTH_COUNTRY = "birthCountry";
  private String birthCountry;

  public static final String JSON_PROPERTY_BIRTH_CITY = "birthCity";
  private String birthCity;

  public static final String JSON_PROPERTY_PROVIDERS = "providers";
  private List<OfacCaseAttributesProviders> providers = null;

  // Keeps the given list by reference. A later addNationalIdsItem appends to that same list, and
  // throws UnsupportedOperationException if the list is unmodifiable.
  public OfacCaseV2Attributes nationalIds(List<OfacCaseV2AttributesNationalIds> nationalIds) {
    this.nationalIds = nationalIds;
    return this;
  }

  public OfacCaseV2Attributes addNationalIdsItem(OfacCaseV2AttributesNationalIds nationalIdsItem) {
    // Creates the list on the first add, so two calls on a fresh object yield a two-element
    // ArrayList instead of a NullPointerException. Calling nationalIds(null) resets the field, and
    // the next add then starts a new list.
    if (this.nationalIds == null) {
      this.nationalIds = new ArrayList<>();
    }
    this.nationalIds.add(nationalIdsItem);
    return this;
  }

  /**
   * Get nationalIds.
   *
   * @return nationalIds
   */
  @Nullable
  @ApiModelProperty("")
  @JsonProperty(JSON_PROPERTY_NATIONAL_IDS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public List<OfacCaseV2AttributesNationalIds> getNationalIds() {
    return nationalIds;
  }

  // Jackson calls this with the deserialized array, and a JSON null stores null. If the key is
  // missing, the setter is not called and the field stays null.
  @JsonProperty(JSON_PROPERTY_NATIONAL_IDS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setNationalIds(List<OfacCaseV2AttributesNationalIds> nationalIds) {
    this.nationalIds = nationalIds;
  }

  public OfacCaseV2Attributes birthCountry(String birthCountry) {
    this.birthCountry = birthCountry;
    return this;
  }

  /**
   * Get birthCountry.
   *
   * @return birthCountry
   */
  @Nullable
  @ApiModelProperty("")
  @JsonProperty(JSON_PROPERTY_BIRTH_COUNTRY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getBirthCountry() {
    return birthCountry;
  }

  @JsonProperty(JSON_PROPERTY_BIRTH_COUNTRY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setBirthCountry(String birthCountry) {
    this.birthCountry = birthCountry;
  }

  public OfacCaseV2Attributes birthCity(String birthCity) {
    this.birthCity = birthCity;
    return this;
  }

  /**
   * Get birthCity.
   *
   * @return birthCity
   */
  @Nullable
  @ApiModelProperty("")
  @JsonProperty(JSON_PROPERTY_BIRTH_CITY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getBirthCity() {
    return birthCity;
  }

  @JsonProperty(JSON_PROPERTY_BIRTH_CITY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setBirthCity(String birthCity) {
    this.birthCity = birthCity;
  }

  public OfacCaseV2Attributes providers(List<OfacCaseAttributesProviders> providers) {
    this.providers = providers;
    return this;
  }

  public OfacCaseV2Attributes addProvidersItem(OfacCaseAttributesProviders providersItem) {
    // Same lazy creation as for national IDs, since providers also starts null.
    if (this.providers == null) {
      this.providers = new ArrayList<>();
    }
    this.providers.add(providersItem);
    return this;
  }

  /**
   * Get providers.
   *
   * @return providers
   */
  @Nullable
  @ApiModelProperty("")
  @JsonProperty(JSON_PROPERTY_PROVIDERS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public List<OfacCaseAttributesProviders> getProviders() {
    return providers;
  }

  @JsonProperty(JSON_PROPERTY_PROVIDERS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setProviders(List<OfacCaseAttributesProviders> providers) {
    this.providers = providers;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires an exact class match, so subclasses never compare equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OfacCaseV2Attributes ofacCaseV2Attributes = (OfacCaseV2Attributes) o;
    // A null list and an empty list are not equal here, so an object that never had providers
    // added differs from one given an empty providers list.
    return Objects.equals(this.nationalIds, ofacCaseV2Attributes.nationalIds)
        && Objects.equals(this.birthCountry, ofacCaseV2Attributes.birthCountry)
        && Objects.equals(this.birthCity, ofacCaseV2Attributes.birthCity)
        && Objects.equals(this.providers, ofacCaseV2Attributes.providers);
  }

  @Override
  public int hashCode() {
    // Hashes the four fields compared in equals. Changing a list obtained from a getter therefore
    // changes the hash code.
    return Objects.hash(nationalIds, birthCountry, birthCity, providers);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OfacCaseV2Attributes {\n");

    // A null list prints as null. A non-null list prints through List.toString, with any inner
    // line breaks indented by toIndentedString.
    sb.append("    nationalIds: ").append(toIndentedString(nationalIds)).append("\n");
    sb.append("    birthCountry: ").append(toIndentedString(birthCountry)).append("\n");
    sb.append("    birthCity: ").append(toIndentedString(birthCity)).append("\n");
    sb.append("    providers: ").append(toIndentedString(providers)).append("\n");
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
