/*
 * Holds one national-id entry made of an image file name, size and type plus four aci strings, and
 * maps each to a JSON property through Jackson annotations on its getters and setters. Every field
 * can be set through a chaining method that returns this, or through a plain setter that Jackson
 * uses when reading JSON. The class does no validation or conversion, needs no order of calls, and
 * its only state is the seven fields. Equality, hashing and the text form all cover the same seven
 * fields.
 */
package com.apple.transporter.iris.session.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The information of national ids.
 */
@JsonPropertyOrder({
  // Jackson writes the properties in the order listed here, so changing this list changes the
  // layout of serialized JSON even if the fields stay put.
  OfacCaseV2AttributesNationalIds.JSON_PROPERTY_IMAGE_FILE_NAME,
  OfacCaseV2AttributesNationalIds.JSON_PROPERTY_IMAGE_FILE_SIZE,
  OfacCaseV2AttributesNationalIds.JSON_PROPERTY_IMAGE_FILE_TYPE,
  OfacCaseV2AttributesNationalIds.JSON_PROPERTY_ACI_ASYMMETRIC_OBJECT_KEY,
  OfacCaseV2AttributesNationalIds.JSON_PROPERTY_ACI_ENCRYPTED_OBJECT_KEY,
  OfacCaseV2AttributesNationalIds.JSON_PROPERTY_ACI_ENCRYPTED_OBJECT_I_V,
  OfacCaseV2AttributesNationalIds.JSON_PROPERTY_ACI_ENCRYPTED_CONTENT
})
public class OfacCaseV2AttributesNationalIds {
  // Each JSON name lives in one constant that the order list and both accessors' annotations refer
  // to, so renaming a property only needs this string changed.
  public static final String JSON_PROPERTY_IMAGE_FILE_NAME = "imageFileName";
  private String imageFileName;

  public static final String JSON_PROPERTY_IMAGE_FILE_SIZE = "imageFileSize";
  // Kept as BigDecimal, so equals below compares scale as well as value: 1024 and 1024.0 count as
  // different sizes.
  private BigDecimal imageFileSize;

  public static final String JSON_PROPERTY_IMAGE_FILE_TYPE = "imageFileType";
  private String imageFileType;

  // The four aci strings are stored exactly as given; nothing here checks that they are set
  // together or decodes them.
  public static final String JSON_PROPERTY_ACI_ASYMMETRIC_OBJECT_KEY = "aciAsymmetricObjectKey";
  private String aciAsymmetricObjectKey;

  public static final String JSON_PROPERTY_ACI_ENCRYPTED_OBJECT_KEY = "aciEncryptedObjectKey";
  private String aciEncryptedObjectKey;

  public static final String JSON_PROPERTY_ACI_ENCRYPTED_OBJECT_I_V = "aciEncryptedObjectIV";
  private String aciEncryptedObjectIV;

  public static final String JSON_PROPERTY_ACI_ENCRYPTED_CONTENT = "aciEncryptedContent";
  private String aciEncryptedContent;

  // Jackson needs this no-argument constructor to deserialize; every field starts as null.
  public OfacCaseV2AttributesNationalIds() { 
  }

  // Returns this so calls chain, e.g. new
  // OfacCaseV2AttributesNationalIds().imageFileName("a").imageFileType("b") sets both fields on
  // one object.
  public OfacCaseV2AttributesNationalIds imageFileName(String imageFileName) {
    this.imageFileName = imageFileName;
    return this;
  }

   /**
   * Get imageFileName
   * @return imageFileName
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_IMAGE_FILE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getImageFileName() {
    // Can return null, since nothing in this class sets a default and @Nullable marks that case.
    return imageFileName;
  }

  // The setter carries the same property name as the getter so reading and writing JSON use one
  // key; USE_DEFAULTS leaves null inclusion to the mapper's or class's defaults.
  @JsonProperty(JSON_PROPERTY_IMAGE_FILE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setImageFileName(String imageFileName) {
    this.imageFileName = imageFileName;
  }

  public OfacCaseV2AttributesNationalIds imageFileSize(BigDecimal imageFileSize) {
    this.imageFileSize = imageFileSize;
    return this;
  }

   /**
   * Get imageFileSize
   * @return imageFileSize
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_IMAGE_FILE_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BigDecimal getImageFileSize() {
    return imageFileSize;
  }

  @JsonProperty(JSON_PROPERTY_IMAGE_FILE_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setImageFileSize(BigDecimal imageFileSize) {
    // Any BigDecimal is accepted, including negative values or null; no range is enforced.
    this.imageFileSize = imageFileSize;
  }

  public OfacCaseV2AttributesNationalIds imageFileType(String imageFileType) {
    this.imageFileType = imageFileType;
    return this;
  }

   /**
   * Get imageFileType
   * @return imageFileType
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_IMAGE_FILE_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getImageFileType() {
    return imageFileType;
  }

  @JsonProperty(JSON_PROPERTY_IMAGE_FILE_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setImageFileType(String imageFileType) {
    this.imageFileType = imageFileType;
  }

  // Like the other chaining methods, this overwrites the field and returns the same instance
  // rather than a copy.
  public OfacCaseV2AttributesNationalIds aciAsymmetricObjectKey(String aciAsymmetricObjectKey) {
    this.aciAsymmetricObjectKey = aciAsymmetricObjectKey;
    return this;
  }

   /**
   * Get aciAsymmetricObjectKey
   * @return aciAsymmetricObjectKey
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_ACI_ASYMMETRIC_OBJECT_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getAciAsymmetricObjectKey() {
    return aciAsymmetricObjectKey;
  }

  @JsonProperty(JSON_PROPERTY_ACI_ASYMMETRIC_OBJECT_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAciAsymmetricObjectKey(String aciAsymmetricObjectKey) {
    this.aciAsymmetricObjectKey = aciAsymmetricObjectKey;
  }

  public OfacCaseV2AttributesNationalIds aciEncryptedObjectKey(String aciEncryptedObjectKey) {
    this.aciEncryptedObjectKey = aciEncryptedObjectKey;
    return this;
  }

   /**
   * Get aciEncryptedObjectKey
   * @return aciEncryptedObjectKey
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_ACI_ENCRYPTED_OBJECT_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getAciEncryptedObjectKey() {
    return aciEncryptedObjectKey;
  }

  @JsonProperty(JSON_PROPERTY_ACI_ENCRYPTED_OBJECT_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAciEncryptedObjectKey(String aciEncryptedObjectKey) {
    this.aciEncryptedObjectKey = aciEncryptedObjectKey;
  }

  public OfacCaseV2AttributesNationalIds aciEncryptedObjectIV(String aciEncryptedObjectIV) {
    this.aciEncryptedObjectIV = aciEncryptedObjectIV;
    return this;
  }

   /**
   * Get aciEncryptedObjectIV
   * @return aciEncryptedObjectIV
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_ACI_ENCRYPTED_OBJECT_I_V)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getAciEncryptedObjectIV() {
    return aciEncryptedObjectIV;
  }

  @JsonProperty(JSON_PROPERTY_ACI_ENCRYPTED_OBJECT_I_V)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAciEncryptedObjectIV(String aciEncryptedObjectIV) {
    this.aciEncryptedObjectIV = aciEncryptedObjectIV;
  }

  // Last of the chaining methods; a null argument simply clears the field.
  public OfacCaseV2AttributesNationalIds aciEncryptedContent(String aciEncryptedContent) {
    this.aciEncryptedContent = aciEncryptedContent;
    return this;
  }

   /**
   * Get aciEncryptedContent
   * @return aciEncryptedContent
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_ACI_ENCRYPTED_CONTENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getAciEncryptedContent() {
    return aciEncryptedContent;
  }

  @JsonProperty(JSON_PROPERTY_ACI_ENCRYPTED_CONTENT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAciEncryptedContent(String aciEncryptedContent) {
    this.aciEncryptedContent = aciEncryptedContent;
  }


  @Override
  public boolean equals(Object o) {
    // Same reference is equal at once, skipping the field comparisons.
    if (this == o) {
      return true;
    }
    // getClass instead of instanceof means an instance of a subclass is never equal to an instance
    // of this class, and null is never equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OfacCaseV2AttributesNationalIds ofacCaseV2AttributesNationalIds = (OfacCaseV2AttributesNationalIds) o;
    // Objects.equals treats two nulls as equal, so two freshly built objects compare equal; with
    // imageFileSize, new BigDecimal("1024") against new BigDecimal("1024.0") makes the whole
    // result false.
    return Objects.equals(this.imageFileName, ofacCaseV2AttributesNationalIds.imageFileName) &&
            Objects.equals(this.imageFileSize, ofacCaseV2AttributesNationalIds.imageFileSize) &&
            Objects.equals(this.imageFileType, ofacCaseV2AttributesNationalIds.imageFileType) &&
            Objects.equals(this.aciAsymmetricObjectKey, ofacCaseV2AttributesNationalIds.aciAsymmetricObjectKey) &&
            Objects.equals(this.aciEncryptedObjectKey, ofacCaseV2AttributesNationalIds.aciEncryptedObjectKey) &&
            Objects.equals(this.aciEncryptedObjectIV, ofacCaseV2AttributesNationalIds.aciEncryptedObjectIV) &&
            Objects.equals(this.aciEncryptedContent, ofacCaseV2AttributesNationalIds.aciEncryptedContent);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields compared in equals, keeping equal objects on equal hash codes;
    // because BigDecimal hashing also depends on scale, 1024 and 1024.0 usually hash apart.
    return Objects.hash(imageFileName, imageFileSize, imageFileType, aciAsymmetricObjectKey, aciEncryptedObjectKey, aciEncryptedObjectIV, aciEncryptedContent);
  }

  @Override
  public String toString() {
    // Builds a multi-line text with one indented "name: value" line per field between braces.
    StringBuilder sb = new StringBuilder();
    sb.append("class OfacCaseV2AttributesNationalIds {\n");
    
    sb.append("    imageFileName: ").append(toIndentedString(imageFileName)).append("\n");
    sb.append("    imageFileSize: ").append(toIndentedString(imageFileSize)).append("\n");
    sb.append("    imageFileType: ").append(toIndentedString(imageFileType)).append("\n");
    sb.append("    aciAsymmetricObjectKey: ").append(toIndentedString(aciAsymmetricObjectKey)).append("\n");
    sb.append("    aciEncryptedObjectKey: ").append(toIndentedString(aciEncryptedObjectKey)).append("\n");
    sb.append("    aciEncryptedObjectIV: ").append(toIndentedString(aciEncryptedObjectIV)).append("\n");
    // The aci values are printed in full, like every other field.
    sb.append("    aciEncryptedContent: ").append(toIndentedString(aciEncryptedContent)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field shows as the word null rather than throwing.
    if (o == null) {
      return "null";
    }
    // Indents any nested line breaks so multi-line values line up, e.g. "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
