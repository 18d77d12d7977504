/*
 * Holds a case's attributes as a mutable bean that Jackson maps to and from JSON. It has nine
 * single values, covering a national ID image, its encrypted form and a place of birth, plus a
 * list of provider entries. Each property can be filled through a chaining method that returns
 * this, or through an annotated setter that Jackson calls on read; both write the same field. The
 * getters carry the JSON name used on write. equals, hashCode and toString all walk the same ten
 * fields, so a new field must be added to each of them and to the property order.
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
 * OfacCaseAttributes
 */

@JsonPropertyOrder({
  // This list fixes the key order Jackson writes, whatever the field declaration order; a property
  // left out of it is written after the listed ones.
  OfacCaseAttributes.JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_NAME,
  OfacCaseAttributes.JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_SIZE,
  OfacCaseAttributes.JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_TYPE,
  OfacCaseAttributes.JSON_PROPERTY_NATIONAL_ID_ACI_ASYMMETRIC_OBJECT_KEY,
  OfacCaseAttributes.JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_KEY,
  OfacCaseAttributes.JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_I_V,
  OfacCaseAttributes.JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_CONTENT,
  OfacCaseAttributes.JSON_PROPERTY_BIRTH_COUNTRY,
  OfacCaseAttributes.JSON_PROPERTY_BIRTH_CITY,
  OfacCaseAttributes.JSON_PROPERTY_PROVIDERS
})
public class OfacCaseAttributes {
  // Each JSON_PROPERTY constant is the one spelling of a key, shared by the property order and by
  // the getter and setter annotations, so changing its value renames the key for both reading and
  // writing.
  public static final String JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_NAME = "nationalIdImageFileName";
  private String nationalIdImageFileName;

  public static final String JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_SIZE = "nationalIdImageFileSize";
  // Boxed Long, so an absent size stays null instead of becoming 0; nothing here checks that it is
  // positive.
  private Long nationalIdImageFileSize;

  public static final String JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_TYPE = "nationalIdImageFileType";
  private String nationalIdImageFileType;

  public static final String JSON_PROPERTY_NATIONAL_ID_ACI_ASYMMETRIC_OBJECT_KEY = "nationalIdAciAsymmetricObjectKey";
  // This and the next three values are plain Strings that the class only carries; it does no
  // encryption, decoding or length check on them.
  private String nationalIdAciAsymmetricObjectKey;

  public static final String JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_KEY = "nationalIdAciEncryptedObjectKey";
  private String nationalIdAciEncryptedObjectKey;

  public static final String JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_I_V = "nationalIdAciEncryptedObjectIV";
  private String nationalIdAciEncryptedObjectIV;

  public static final String JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_CONTENT = "nationalIdAciEncryptedContent";
  private String nationalIdAciEncryptedContent;

  public static final String JSON_PROPERTY_BIRTH_COUNTRY = "birthCountry";
  private String birthCountry;

  public static final String JSON_PROPERTY_BIRTH_CITY = "birthCity";
  private String birthCity;

  public static final String JSON_PROPERTY_PROVIDERS = "providers";
  // Starts as null rather than an empty list, so an object built without providers keeps null;
  // whether that is written as a null key or left out depends on the mapper's default inclusion,
  // because the getter uses USE_DEFAULTS.
  private List<OfacCaseAttributesProviders> providers = null;

  // Chaining form, as in new OfacCaseAttributes().birthCountry("X").birthCity("Y"); it writes the
  // field just as the setter does and returns the same instance, not a copy.
  public OfacCaseAttributes nationalIdImageFileName(String nationalIdImageFileName) {
    this.nationalIdImageFileName = nationalIdImageFileName;
    return this;
  }

  /**
   * Get nationalIdImageFileName
   * @return nationalIdImageFileName
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getNationalIdImageFileName() {
    // Returns the stored value as is, so a value never set and one set to null both come back as
    // null.
    return nationalIdImageFileName;
  }


  // Jackson calls this when reading the key named by the constant; it and the getter must name the
  // same constant, or reading and writing would use different keys.
  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setNationalIdImageFileName(String nationalIdImageFileName) {
    this.nationalIdImageFileName = nationalIdImageFileName;
  }


  public OfacCaseAttributes nationalIdImageFileSize(Long nationalIdImageFileSize) {
    this.nationalIdImageFileSize = nationalIdImageFileSize;
    return this;
  }

  /**
   * Get nationalIdImageFileSize
   * @return nationalIdImageFileSize
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Long getNationalIdImageFileSize() {
    return nationalIdImageFileSize;
  }


  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setNationalIdImageFileSize(Long nationalIdImageFileSize) {
    this.nationalIdImageFileSize = nationalIdImageFileSize;
  }


  public OfacCaseAttributes nationalIdImageFileType(String nationalIdImageFileType) {
    this.nationalIdImageFileType = nationalIdImageFileType;
    return this;
  }

  /**
   * Get nationalIdImageFileType
   * @return nationalIdImageFileType
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getNationalIdImageFileType() {
    return nationalIdImageFileType;
  }


  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setNationalIdImageFileType(String nationalIdImageFileType) {
    this.nationalIdImageFileType = nationalIdImageFileType;
  }


  public OfacCaseAttributes nationalIdAciAsymmetricObjectKey(String nationalIdAciAsymmetricObjectKey) {
    this.nationalIdAciAsymmetricObjectKey = nationalIdAciAsymmetricObjectKey;
    return this;
  }

  /**
   * Get nationalIdAciAsymmetricObjectKey
   * @return nationalIdAciAsymmetricObjectKey
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ASYMMETRIC_OBJECT_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getNationalIdAciAsymmetricObjectKey() {
    return nationalIdAciAsymmetricObjectKey;
  }


  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ASYMMETRIC_OBJECT_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setNationalIdAciAsymmetricObjectKey(String nationalIdAciAsymmetricObjectKey) {
    this.nationalIdAciAsymmetricObjectKey = nationalIdAciAsymmetricObjectKey;
  }


  public OfacCaseAttributes nationalIdAciEncryptedObjectKey(String nationalIdAciEncryptedObjectKey) {
    this.nationalIdAciEncryptedObjectKey = nationalIdAciEncryptedObjectKey;
    return this;
  }

  /**
   * Get nationalIdAciEncryptedObjectKey
   * @return nationalIdAciEncryptedObjectKey
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getNationalIdAciEncryptedObjectKey() {
    return nationalIdAciEncryptedObjectKey;
  }


  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setNationalIdAciEncryptedObjectKey(String nationalIdAciEncryptedObjectKey) {
    this.nationalIdAciEncryptedObjectKey = nationalIdAciEncryptedObjectKey;
  }


  public OfacCaseAttributes nationalIdAciEncryptedObjectIV(String nationalIdAciEncryptedObjectIV) {
    this.nationalIdAciEncryptedObjectIV = nationalIdAciEncryptedObjectIV;
    return this;
  }

  /**
   * Get nationalIdAciEncryptedObjectIV
   * @return nationalIdAciEncryptedObjectIV
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_I_V)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getNationalIdAciEncryptedObjectIV() {
    return nationalIdAciEncryptedObjectIV;
  }


  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_I_V)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setNationalIdAciEncryptedObjectIV(String nationalIdAciEncryptedObjectIV) {
    this.nationalIdAciEncryptedObjectIV = nationalIdAciEncryptedObjectIV;
  }


  public OfacCaseAttributes nationalIdAciEncryptedContent(String nationalIdAciEncryptedContent) {
    this.nationalIdAciEncryptedContent = nationalIdAciEncryptedContent;
    return this;
  }

  /**
   * Get nationalIdAciEncryptedContent
   * @return nationalIdAciEncryptedContent
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_CONTENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getNationalIdAciEncryptedContent() {
    return nationalIdAciEncryptedContent;
  }


  @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_CONTENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setNationalIdAciEncryptedContent(String nationalIdAciEncryptedContent) {
    this.nationalIdAciEncryptedContent = nationalIdAciEncryptedContent;
  }


  public OfacCaseAttributes birthCountry(String birthCountry) {
    this.birthCountry = birthCountry;
    return this;
  }

  /**
   * Get birthCountry
   * @return birthCountry
   **/
  @Nullable
  @ApiModelProperty(value = "")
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


  public OfacCaseAttributes birthCity(String birthCity) {
    this.birthCity = birthCity;
    return this;
  }

  /**
   * Get birthCity
   * @return birthCity
   **/
  @Nullable
  @ApiModelProperty(value = "")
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


  // Keeps the caller's list reference itself, so later changes the caller makes to that list show
  // up here; passing null clears the providers.
  public OfacCaseAttributes providers(List<OfacCaseAttributesProviders> providers) {
    this.providers = providers;
    return this;
  }

  // Creates an ArrayList on first use when providers is null, then appends; duplicates and null
  // items are added as given. It adds to whatever list is held, so a list set through providers or
  // setProviders must support add, or this call throws UnsupportedOperationException.
  public OfacCaseAttributes addProvidersItem(OfacCaseAttributesProviders providersItem) {
    if (this.providers == null) {
      this.providers = new ArrayList<OfacCaseAttributesProviders>();
    }
    this.providers.add(providersItem);
    return this;
  }

  /**
   * Get providers
   * @return providers
   **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_PROVIDERS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public List<OfacCaseAttributesProviders> getProviders() {
    // Returns the live list, not a copy, so adding to the result changes this object and its
    // hashCode.
    return providers;
  }


  @JsonProperty(JSON_PROPERTY_PROVIDERS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setProviders(List<OfacCaseAttributesProviders> providers) {
    this.providers = providers;
  }


  // Equal only when the runtime classes are identical, so a subclass instance never equals a base
  // one, and all ten fields match under Objects.equals, which treats two nulls as equal.
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OfacCaseAttributes ofacCaseAttributes = (OfacCaseAttributes) o;
    // providers is compared with List.equals, so entry order matters and a null list differs from
    // an empty one: [a, b] against [b, a] gives false, as does null against [].
    return Objects.equals(this.nationalIdImageFileName, ofacCaseAttributes.nationalIdImageFileName) &&
        Objects.equals(this.nationalIdImageFileSize, ofacCaseAttributes.nationalIdImageFileSize) &&
        Objects.equals(this.nationalIdImageFileType, ofacCaseAttributes.nationalIdImageFileType) &&
        Objects.equals(this.nationalIdAciAsymmetricObjectKey, ofacCaseAttributes.nationalIdAciAsymmetricObjectKey) &&
        Objects.equals(this.nationalIdAciEncryptedObjectKey, ofacCaseAttributes.nationalIdAciEncryptedObjectKey) &&
        Objects.equals(this.nationalIdAciEncryptedObjectIV, ofacCaseAttributes.nationalIdAciEncryptedObjectIV) &&
        Objects.equals(this.nationalIdAciEncryptedContent, ofacCaseAttributes.nationalIdAciEncryptedContent) &&
        Objects.equals(this.birthCountry, ofacCaseAttributes.birthCountry) &&
        Objects.equals(this.birthCity, ofacCaseAttributes.birthCity) &&
        Objects.equals(this.providers, ofacCaseAttributes.providers);
  }

  // Hashes the same ten fields that equals compares, so equal objects get equal hashes; all of
  // them can change, so changing one after the object is used as a hash key leaves it in the wrong
  // bucket.
  @Override
  public int hashCode() {
    return Objects.hash(nationalIdImageFileName, nationalIdImageFileSize, nationalIdImageFileType, nationalIdAciAsymmetricObjectKey, nationalIdAciEncryptedObjectKey, nationalIdAciEncryptedObjectIV, nationalIdAciEncryptedContent, birthCountry, birthCity, providers);
  }


  // Builds multi-line text with one line per field, printing every value in full, the key and
  // content strings included; each value goes through toIndentedString so its own lines sit one
  // level deeper.
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class OfacCaseAttributes {\n");
    sb.append("    nationalIdImageFileName: ").append(toIndentedString(nationalIdImageFileName)).append("\n");
    sb.append("    nationalIdImageFileSize: ").append(toIndentedString(nationalIdImageFileSize)).append("\n");
    sb.append("    nationalIdImageFileType: ").append(toIndentedString(nationalIdImageFileType)).append("\n");
    sb.append("    nationalIdAciAsymmetricObjectKey: ").append(toIndentedString(nationalIdAciAsymmetricObjectKey)).append("\n");
    sb.append("    nationalIdAciEncryptedObjectKey: ").append(toIndentedString(nationalIdAciEncryptedObjectKey)).append("\n");
    sb.append("    nationalIdAciEncryptedObjectIV: ").append(toIndentedString(nationalIdAciEncryptedObjectIV)).append("\n");
    sb.append("    nationalIdAciEncryptedContent: ").append(toIndentedString(nationalIdAciEncryptedContent)).append("\n");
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
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the word null instead of throwing.
    if (o == null) {
      return "null";
    }
    // For one provider, List.toString yields "[class OfacCaseAttributesProviders {\n    id: p1 ...
    // \n}]"; after this replace its inner lines start with eight spaces and the closing "}]" with
    // four, under the "    providers: [class ..." line.
    return o.toString().replace("\n", "\n    ");
  }

}
