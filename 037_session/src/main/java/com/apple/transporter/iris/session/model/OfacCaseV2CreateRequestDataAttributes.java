/*
 * Carries the attributes for creating a case: a list of national-id entries, a birth country and
 * city, and a list of providers, bound to JSON through Jackson annotations. Both lists start empty
 * so items can be added at once through the add methods, while the chaining methods and setters
 * replace a whole list by reference. Every property is marked required and is always written to
 * JSON, even when null or empty. Equality, hashing and the text form cover all four properties.
 */
package com.apple.transporter.iris.session.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * OfacCaseV2CreateRequestDataAttributes
 */
@JsonPropertyOrder({
  // Fixes the order Jackson uses when writing these four properties.
  OfacCaseV2CreateRequestDataAttributes.JSON_PROPERTY_NATIONAL_IDS,
  OfacCaseV2CreateRequestDataAttributes.JSON_PROPERTY_BIRTH_COUNTRY,
  OfacCaseV2CreateRequestDataAttributes.JSON_PROPERTY_BIRTH_CITY,
  OfacCaseV2CreateRequestDataAttributes.JSON_PROPERTY_PROVIDERS
})
public class OfacCaseV2CreateRequestDataAttributes {
  public static final String JSON_PROPERTY_NATIONAL_IDS = "nationalIds";
  // Starts as an empty ArrayList so addNationalIdsItem works on a fresh object without first
  // setting a list.
  private List<OfacCaseV2AttributesNationalIds> nationalIds = new ArrayList<>();

  public static final String JSON_PROPERTY_BIRTH_COUNTRY = "birthCountry";
  // Starts null even though the getter is marked @Nonnull; that annotation is not enforced by this
  // class.
  private String birthCountry;

  public static final String JSON_PROPERTY_BIRTH_CITY = "birthCity";
  private String birthCity;

  public static final String JSON_PROPERTY_PROVIDERS = "providers";
  private List<OfacCaseAttributesProviders> providers = new ArrayList<>();

  public OfacCaseV2CreateRequestDataAttributes() { 
  }

  // Stores the caller's list itself, so later changes to that list show up here and the other way
  // round.
  public OfacCaseV2CreateRequestDataAttributes nationalIds(List<OfacCaseV2AttributesNationalIds> nationalIds) {
    this.nationalIds = nationalIds;
    return this;
  }

  // Adds to whichever list is currently held: after a null list is set this throws
  // NullPointerException, and on a list from List.of it throws UnsupportedOperationException.
  public OfacCaseV2CreateRequestDataAttributes addNationalIdsItem(OfacCaseV2AttributesNationalIds nationalIdsItem) {
    this.nationalIds.add(nationalIdsItem);
    return this;
  }

   /**
   * Get nationalIds
   * @return nationalIds
  **/
  @Nonnull
  @ApiModelProperty(required = true, value = "")
  @JsonProperty(JSON_PROPERTY_NATIONAL_IDS)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public List<OfacCaseV2AttributesNationalIds> getNationalIds() {
    // Returns the live list, so callers that modify it modify this object.
    return nationalIds;
  }

  // ALWAYS makes Jackson write the property even when the list is null or empty, e.g.
  // "nationalIds":[] for a fresh object.
  @JsonProperty(JSON_PROPERTY_NATIONAL_IDS)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setNationalIds(List<OfacCaseV2AttributesNationalIds> nationalIds) {
    this.nationalIds = nationalIds;
  }

  public OfacCaseV2CreateRequestDataAttributes birthCountry(String birthCountry) {
    this.birthCountry = birthCountry;
    return this;
  }

   /**
   * Get birthCountry
   * @return birthCountry
  **/
  @Nonnull
  @ApiModelProperty(required = true, value = "")
  @JsonProperty(JSON_PROPERTY_BIRTH_COUNTRY)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public String getBirthCountry() {
    return birthCountry;
  }

  @JsonProperty(JSON_PROPERTY_BIRTH_COUNTRY)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setBirthCountry(String birthCountry) {
    // No check is made here; a null or empty country is stored as is.
    this.birthCountry = birthCountry;
  }

  public OfacCaseV2CreateRequestDataAttributes birthCity(String birthCity) {
    this.birthCity = birthCity;
    return this;
  }

   /**
   * Get birthCity
   * @return birthCity
  **/
  @Nonnull
  @ApiModelProperty(required = true, value = "")
  @JsonProperty(JSON_PROPERTY_BIRTH_CITY)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public String getBirthCity() {
    return birthCity;
  }

  @JsonProperty(JSON_PROPERTY_BIRTH_CITY)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setBirthCity(String birthCity) {
    this.birthCity = birthCity;
  }

  // Replaces the whole providers list by reference, like nationalIds.
  public OfacCaseV2CreateRequestDataAttributes providers(List<OfacCaseAttributesProviders> providers) {
    this.providers = providers;
    return this;
  }

  // Same rules as addNationalIdsItem: it fails once the held list is null or cannot grow.
  public OfacCaseV2CreateRequestDataAttributes addProvidersItem(OfacCaseAttributesProviders providersItem) {
    this.providers.add(providersItem);
    return this;
  }

   /**
   * Get providers
   * @return providers
  **/
  @Nonnull
  @ApiModelProperty(required = true, value = "")
  @JsonProperty(JSON_PROPERTY_PROVIDERS)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)

  public List<OfacCaseAttributesProviders> getProviders() {
    return providers;
  }

  @JsonProperty(JSON_PROPERTY_PROVIDERS)
  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  public void setProviders(List<OfacCaseAttributesProviders> providers) {
    this.providers = providers;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OfacCaseV2CreateRequestDataAttributes ofacCaseV2CreateRequestDataAttributes = (OfacCaseV2CreateRequestDataAttributes) o;
    // List equality is order-sensitive, so the same two national ids in swapped order make the
    // objects unequal.
    return Objects.equals(this.nationalIds, ofacCaseV2CreateRequestDataAttributes.nationalIds) &&
            Objects.equals(this.birthCountry, ofacCaseV2CreateRequestDataAttributes.birthCountry) &&
            Objects.equals(this.birthCity, ofacCaseV2CreateRequestDataAttributes.birthCity) &&
            Objects.equals(this.providers, ofacCaseV2CreateRequestDataAttributes.providers);
  }

  @Override
  public int hashCode() {
    // Hashes the same four properties used by equals, with list hashes depending on element order.
    return Objects.hash(nationalIds, birthCountry, birthCity, providers);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OfacCaseV2CreateRequestDataAttributes {\n");
    
    // Nested entries print through their own toString, and toIndentedString shifts their lines
    // right so they sit under this object.
    sb.append("    nationalIds: ").append(toIndentedString(nationalIds)).append("\n");
    sb.append("    birthCountry: ").append(toIndentedString(birthCountry)).append("\n");
    sb.append("    birthCity: ").append(toIndentedString(birthCity)).append("\n");
    sb.append("    providers: ").append(toIndentedString(providers)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A list set to null shows as null instead of failing.
    if (o == null) {
      return "null";
    }
    // Each line break gains four spaces, so a nested object's closing brace lines up with its
    // fields.
    return o.toString().replace("\n", "\n    ");
  }

}
