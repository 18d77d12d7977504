/*
 * Describes one provider entry in the case attributes' providers list: a string id, a nullable
 * Boolean flag and a list of owner entries, which Jackson writes in that order. It follows the
 * same pattern as the enclosing class: the chaining methods and the annotated setters write the
 * same fields, and equals, hashCode and toString cover all three.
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
 * OfacCaseAttributesProviders
 */

@JsonPropertyOrder({
  OfacCaseAttributesProviders.JSON_PROPERTY_ID,
  OfacCaseAttributesProviders.JSON_PROPERTY_IS_PUBLIC,
  OfacCaseAttributesProviders.JSON_PROPERTY_OWNERS
})
public class OfacCaseAttributesProviders {
  public static final String JSON_PROPERTY_ID = "id";
  private String id;

  public static final String JSON_PROPERTY_IS_PUBLIC = "isPublic";
  // Boxed Boolean gives three states; null differs from false in equals and in the printed text,
  // and a JSON null is read into null here.
  private Boolean isPublic;

  public static final String JSON_PROPERTY_OWNERS = "owners";
  // Null until it is set or until the first addOwnersItem call, so callers of getOwners must
  // handle null as well as an empty list.
  private List<OfacCaseAttributesOwners> owners = null;

  public OfacCaseAttributesProviders id(String id) {
    this.id = id;
    return this;
  }

  /**
   * Get id
   * @return id
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getId() {
    return id;
  }


  @JsonProperty(JSON_PROPERTY_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setId(String id) {
    this.id = id;
  }


  public OfacCaseAttributesProviders isPublic(Boolean isPublic) {
    this.isPublic = isPublic;
    return this;
  }

  /**
   * Get isPublic
   * @return isPublic
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_IS_PUBLIC)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Boolean getIsPublic() {
    return isPublic;
  }


  @JsonProperty(JSON_PROPERTY_IS_PUBLIC)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsPublic(Boolean isPublic) {
    this.isPublic = isPublic;
  }


  public OfacCaseAttributesProviders owners(List<OfacCaseAttributesOwners> owners) {
    this.owners = owners;
    return this;
  }

  // Creates an ArrayList when none is held, then appends in call order; if a list came in through
  // owners or setOwners, the item goes into that caller's list, which must accept add.
  public OfacCaseAttributesProviders addOwnersItem(OfacCaseAttributesOwners ownersItem) {
    if (this.owners == null) {
      this.owners = new ArrayList<OfacCaseAttributesOwners>();
    }
    this.owners.add(ownersItem);
    return this;
  }

  /**
   * Get owners
   * @return owners
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_OWNERS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public List<OfacCaseAttributesOwners> getOwners() {
    return owners;
  }


  @JsonProperty(JSON_PROPERTY_OWNERS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setOwners(List<OfacCaseAttributesOwners> owners) {
    this.owners = owners;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OfacCaseAttributesProviders ofacCaseAttributesProviders = (OfacCaseAttributesProviders) o;
    // Same exact-class rule as the enclosing class; owners is compared element by element in
    // order, and each owner's equality is decided by that element type's equals.
    return Objects.equals(this.id, ofacCaseAttributesProviders.id) &&
        Objects.equals(this.isPublic, ofacCaseAttributesProviders.isPublic) &&
        Objects.equals(this.owners, ofacCaseAttributesProviders.owners);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, isPublic, owners);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class OfacCaseAttributesProviders {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    isPublic: ").append(toIndentedString(isPublic)).append("\n");
    sb.append("    owners: ").append(toIndentedString(owners)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // These indents stack: a line after a newline inside a nested owner gains four spaces here,
    // and four more when this provider is printed inside OfacCaseAttributes.
    return o.toString().replace("\n", "\n    ");
  }

}
