/*
 * Groups three related objects, a provider, userModules and a person, and maps them to and from
 * JSON with Jackson under those keys. The fields are filled by the chained methods or by the
 * setters Jackson calls while reading, and the getters feed serialization in the declared order.
 * equals, hashCode and toString delegate to the related objects' own methods, so their results
 * depend on those types.
 */
package com.apple.transporter.iris.session.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * ActorRelationships
 */
@JsonPropertyOrder({
  // Sets the written key order to provider, userModules, person.
  ActorRelationships.JSON_PROPERTY_PROVIDER,
  ActorRelationships.JSON_PROPERTY_USER_MODULES,
  ActorRelationships.JSON_PROPERTY_PERSON
})

public class ActorRelationships {
  public static final String JSON_PROPERTY_PROVIDER = "provider";
  // Stays null until a provider is set; nothing here creates one by default.
  private ActorRelationshipsProvider provider;

  public static final String JSON_PROPERTY_USER_MODULES = "userModules";
  private ActorRelationshipsUserModules userModules;

  public static final String JSON_PROPERTY_PERSON = "person";
  private ActorRelationshipsPerson person;

  // Stores the given object by reference, so later changes to it are visible through this
  // instance; returns this for chaining.
  public ActorRelationships provider(ActorRelationshipsProvider provider) {
    this.provider = provider;
    return this;
  }

   /**
   * Get provider
   * @return provider
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_PROVIDER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public ActorRelationshipsProvider getProvider() {
    return provider;
  }


  @JsonProperty(JSON_PROPERTY_PROVIDER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setProvider(ActorRelationshipsProvider provider) {
    this.provider = provider;
  }


  public ActorRelationships userModules(ActorRelationshipsUserModules userModules) {
    this.userModules = userModules;
    return this;
  }

   /**
   * Get userModules
   * @return userModules
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_USER_MODULES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public ActorRelationshipsUserModules getUserModules() {
    return userModules;
  }


  // Jackson binds the userModules key through this setter while reading; a JSON null stores null.
  @JsonProperty(JSON_PROPERTY_USER_MODULES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setUserModules(ActorRelationshipsUserModules userModules) {
    this.userModules = userModules;
  }


  public ActorRelationships person(ActorRelationshipsPerson person) {
    this.person = person;
    return this;
  }

   /**
   * Get person
   * @return person
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_PERSON)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public ActorRelationshipsPerson getPerson() {
    return person;
  }


  @JsonProperty(JSON_PROPERTY_PERSON)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPerson(ActorRelationshipsPerson person) {
    this.person = person;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ActorRelationships actorRelationships = (ActorRelationships) o;
    // Each related object is compared with its own equals, and two null relations count as equal.
    return Objects.equals(this.provider, actorRelationships.provider) &&
        Objects.equals(this.userModules, actorRelationships.userModules) &&
        Objects.equals(this.person, actorRelationships.person);
  }

  @Override
  public int hashCode() {
    // Uses the related objects' own hashCode, so changing one of them after this object is put in
    // a hash set or map changes its hash.
    return Objects.hash(provider, userModules, person);
  }


  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class ActorRelationships {\n");

    // toIndentedString indents a nested object's multi-line toString so its fields appear four
    // spaces deeper than the provider label.
    sb.append("    provider: ").append(toIndentedString(provider)).append("\n");
    sb.append("    userModules: ").append(toIndentedString(userModules)).append("\n");
    sb.append("    person: ").append(toIndentedString(person)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      // Unset relations print as null instead of throwing.
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
