/*
 * Carries the two optional attributes of a request to accept an activation, a team type and a team
 * id, and maps them to and from JSON with Jackson. Code fills it through the chained methods or
 * the setters, which Jackson also calls when reading, and Jackson reads the getters when writing.
 * equals, hashCode and toString all use the same two fields.
 */
package com.apple.transporter.iris.session.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * AcceptActivationRequestAttributes
 */
@JsonPropertyOrder({
  // Fixes the written key order to team type, then team id; the constants keep these names in step
  // with the accessor annotations.
  AcceptActivationRequestAttributes.JSON_PROPERTY_ASSOCIATED_TEAM_TYPE,
  AcceptActivationRequestAttributes.JSON_PROPERTY_ASSOCIATED_TEAM_ID
})

public class AcceptActivationRequestAttributes {
  public static final String JSON_PROPERTY_ASSOCIATED_TEAM_TYPE = "associatedTeamType";
  private TeamType associatedTeamType;

  public static final String JSON_PROPERTY_ASSOCIATED_TEAM_ID = "associatedTeamId";
  private String associatedTeamId;

  // Returns this so calls chain, as in new
  // AcceptActivationRequestAttributes().associatedTeamType(t).associatedTeamId(id); passing null
  // clears the field.
  public AcceptActivationRequestAttributes associatedTeamType(TeamType associatedTeamType) {
    this.associatedTeamType = associatedTeamType;
    return this;
  }

   /**
   * Get associatedTeamType
   * @return associatedTeamType
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_ASSOCIATED_TEAM_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public TeamType getAssociatedTeamType() {
    return associatedTeamType;
  }


  // Jackson binds the incoming associatedTeamType key here; USE_DEFAULTS leaves null handling to
  // the mapper's configured default.
  @JsonProperty(JSON_PROPERTY_ASSOCIATED_TEAM_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAssociatedTeamType(TeamType associatedTeamType) {
    this.associatedTeamType = associatedTeamType;
  }


  public AcceptActivationRequestAttributes associatedTeamId(String associatedTeamId) {
    this.associatedTeamId = associatedTeamId;
    return this;
  }

   /**
   * Get associatedTeamId
   * @return associatedTeamId
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_ASSOCIATED_TEAM_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getAssociatedTeamId() {
    return associatedTeamId;
  }


  @JsonProperty(JSON_PROPERTY_ASSOCIATED_TEAM_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAssociatedTeamId(String associatedTeamId) {
    this.associatedTeamId = associatedTeamId;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AcceptActivationRequestAttributes acceptActivationRequestAttributes = (AcceptActivationRequestAttributes) o;
    return Objects.equals(this.associatedTeamType, acceptActivationRequestAttributes.associatedTeamType) &&
        Objects.equals(this.associatedTeamId, acceptActivationRequestAttributes.associatedTeamId);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, in the same order.
    return Objects.hash(associatedTeamType, associatedTeamId);
  }


  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class AcceptActivationRequestAttributes {\n");

    sb.append("    associatedTeamType: ").append(toIndentedString(associatedTeamType)).append("\n");
    sb.append("    associatedTeamId: ").append(toIndentedString(associatedTeamId)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // An unset field prints as null rather than throwing.
    if (o == null) {
      return "null";
    }
    // Indents each line after the first by four spaces so nested output lines up: a value printing
    // as "a", newline, "b" becomes "a", newline, four spaces, "b".
    return o.toString().replace("\n", "\n    ");
  }

}
