/*
 * Holds three optional attributes of an activation, a dsUserExists flag, an invitation status and
 * an email address, and maps them to and from JSON with Jackson. Values arrive through the chained
 * methods, which return the same instance, or through the setters Jackson calls while reading.
 * Writing goes through the getters in the declared key order. Any field may be left null, and
 * equals, hashCode and toString each read all three.
 */
package com.apple.transporter.iris.session.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * ActivationAttributes
 */
@JsonPropertyOrder({
  // Output keys appear as dsUserExists, invitationStatus, emailAddress in that order, whatever
  // order Jackson would otherwise choose.
  ActivationAttributes.JSON_PROPERTY_DS_USER_EXISTS,
  ActivationAttributes.JSON_PROPERTY_INVITATION_STATUS,
  ActivationAttributes.JSON_PROPERTY_EMAIL_ADDRESS
})

public class ActivationAttributes {
  public static final String JSON_PROPERTY_DS_USER_EXISTS = "dsUserExists";
  // A boxed Boolean, so unset (null), true and false are three separate states, and equals treats
  // null and false as different.
  private Boolean dsUserExists;

  public static final String JSON_PROPERTY_INVITATION_STATUS = "invitationStatus";
  private InvitationStatus invitationStatus;

  public static final String JSON_PROPERTY_EMAIL_ADDRESS = "emailAddress";
  private String emailAddress;

  // For example, new ActivationAttributes().dsUserExists(true).emailAddress(e) sets two fields and
  // leaves invitationStatus null.
  public ActivationAttributes dsUserExists(Boolean dsUserExists) {
    this.dsUserExists = dsUserExists;
    return this;
  }

   /**
   * Get dsUserExists
   * @return dsUserExists
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_DS_USER_EXISTS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Boolean getDsUserExists() {
    return dsUserExists;
  }


  // Jackson calls this for the dsUserExists key; a JSON null stores null here, not false.
  @JsonProperty(JSON_PROPERTY_DS_USER_EXISTS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setDsUserExists(Boolean dsUserExists) {
    this.dsUserExists = dsUserExists;
  }


  public ActivationAttributes invitationStatus(InvitationStatus invitationStatus) {
    this.invitationStatus = invitationStatus;
    return this;
  }

   /**
   * Get invitationStatus
   * @return invitationStatus
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_INVITATION_STATUS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public InvitationStatus getInvitationStatus() {
    return invitationStatus;
  }


  @JsonProperty(JSON_PROPERTY_INVITATION_STATUS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setInvitationStatus(InvitationStatus invitationStatus) {
    this.invitationStatus = invitationStatus;
  }


  public ActivationAttributes emailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
    return this;
  }

   /**
   * Get emailAddress
   * @return emailAddress
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_EMAIL_ADDRESS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getEmailAddress() {
    return emailAddress;
  }


  @JsonProperty(JSON_PROPERTY_EMAIL_ADDRESS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // A null argument, or an object of any other class including subclasses, is unequal before any
    // field is compared.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ActivationAttributes activationAttributes = (ActivationAttributes) o;
    return Objects.equals(this.dsUserExists, activationAttributes.dsUserExists) &&
        Objects.equals(this.invitationStatus, activationAttributes.invitationStatus) &&
        Objects.equals(this.emailAddress, activationAttributes.emailAddress);
  }

  @Override
  public int hashCode() {
    // Combines the three fields in the order equals checks them; an instance with all fields null
    // still gets a fixed hash.
    return Objects.hash(dsUserExists, invitationStatus, emailAddress);
  }


  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class ActivationAttributes {\n");

    // An unset field prints as "dsUserExists: null", one labelled line per field.
    sb.append("    dsUserExists: ").append(toIndentedString(dsUserExists)).append("\n");
    sb.append("    invitationStatus: ").append(toIndentedString(invitationStatus)).append("\n");
    sb.append("    emailAddress: ").append(toIndentedString(emailAddress)).append("\n");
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
    // Multi-line values, such as a nested object's own toString, get four extra spaces after each
    // newline so they sit under their label.
    return o.toString().replace("\n", "\n    ");
  }

}
