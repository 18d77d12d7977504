/*
 * Holds a roles list, an isCurrent flag and a team type, and maps them to and from JSON with
 * Jackson. Roles can be replaced whole with roles or setRoles, or grown one at a time with
 * addRolesItem, which creates the list on first use. equals, hashCode and toString all cover the
 * three fields.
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

/**
 * ActorAttributes
 */
@JsonPropertyOrder({
  ActorAttributes.JSON_PROPERTY_ROLES,
  ActorAttributes.JSON_PROPERTY_IS_CURRENT,
  ActorAttributes.JSON_PROPERTY_TEAM_TYPE
})

public class ActorAttributes {
  public static final String JSON_PROPERTY_ROLES = "roles";
  // Starts null, not empty, so an instance with no roles set and one given an empty list compare
  // unequal.
  private List<String> roles = null;

  public static final String JSON_PROPERTY_IS_CURRENT = "isCurrent";
  private Boolean isCurrent;

  public static final String JSON_PROPERTY_TEAM_TYPE = "teamType";
  private TeamType teamType;

  public ActorAttributes roles(List<String> roles) {
    // Keeps the caller's list itself, not a copy, so later changes to that list show here and
    // addRolesItem appends to it.
    this.roles = roles;
    return this;
  }

  public ActorAttributes addRolesItem(String rolesItem) {
    // Creates the list on first use so adding works on a fresh instance; calls with "a" then "b"
    // yield [a, b], and duplicates or null items are appended as given.
    if (this.roles == null) {
      this.roles = new ArrayList<String>();
    }
    // Requires a modifiable list, so a list passed in through roles or setRoles that rejects add
    // will throw here.
    this.roles.add(rolesItem);
    return this;
  }

   /**
   * Get roles
   * @return roles
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_ROLES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<String> getRoles() {
    return roles;
  }


  @JsonProperty(JSON_PROPERTY_ROLES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setRoles(List<String> roles) {
    // Jackson fills this from the JSON array under roles, replacing any list already held.
    this.roles = roles;
  }


  public ActorAttributes isCurrent(Boolean isCurrent) {
    // Boxed so isCurrent may be absent; null is distinct from false.
    this.isCurrent = isCurrent;
    return this;
  }

   /**
   * Get isCurrent
   * @return isCurrent
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_IS_CURRENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Boolean getIsCurrent() {
    return isCurrent;
  }


  @JsonProperty(JSON_PROPERTY_IS_CURRENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsCurrent(Boolean isCurrent) {
    this.isCurrent = isCurrent;
  }


  public ActorAttributes teamType(TeamType teamType) {
    this.teamType = teamType;
    return this;
  }

   /**
   * Get teamType
   * @return teamType
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_TEAM_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public TeamType getTeamType() {
    return teamType;
  }


  @JsonProperty(JSON_PROPERTY_TEAM_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTeamType(TeamType teamType) {
    this.teamType = teamType;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ActorAttributes actorAttributes = (ActorAttributes) o;
    // List equality is order-sensitive, so roles [a, b] and [b, a] make two otherwise equal
    // instances unequal.
    return Objects.equals(this.roles, actorAttributes.roles) &&
        Objects.equals(this.isCurrent, actorAttributes.isCurrent) &&
        Objects.equals(this.teamType, actorAttributes.teamType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(roles, isCurrent, teamType);
  }


  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class ActorAttributes {\n");

    // The list prints in its own toString form, which for an ArrayList looks like [a, b].
    sb.append("    roles: ").append(toIndentedString(roles)).append("\n");
    sb.append("    isCurrent: ").append(toIndentedString(isCurrent)).append("\n");
    sb.append("    teamType: ").append(toIndentedString(teamType)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
