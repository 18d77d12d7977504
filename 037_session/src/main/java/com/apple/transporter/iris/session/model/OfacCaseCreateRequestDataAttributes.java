/*
 * Holds the attributes sent when creating a case: a national ID image's file name, size and type,
 * four strings for the national ID's asymmetric object key, encrypted object key, IV and encrypted
 * content, the birth country and city, and a list of providers. Jackson reads and writes the
 * object through the annotated getters and setters. Code that builds a request in Java can chain
 * the fluent methods instead, each of which sets one field and returns this. Every property uses
 * JsonInclude ALWAYS, so an unset field appears in the JSON as an explicit null rather than being
 * left out. The same ten fields drive equals, hashCode and toString.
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
 * Fixes the order of keys in the serialized JSON to this list, which follows the field
 * declarations. Jackson writes any property missing from the list after these, so a new property
 * belongs here as well as in a new constant.
 */
@JsonPropertyOrder(
    {
        OfacCaseCreateRequestDataAttributes.JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_NAME,
        OfacCaseCreateRequestDataAttributes.JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_SIZE,
        OfacCaseCreateRequestDataAttributes.JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_TYPE,
        OfacCaseCreateRequestDataAttributes.JSON_PROPERTY_NATIONAL_ID_ACI_ASYMMETRIC_OBJECT_KEY,
        OfacCaseCreateRequestDataAttributes.JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_KEY,
        OfacCaseCreateRequestDataAttributes.JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_I_V,
        OfacCaseCreateRequestDataAttributes.JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_CONTENT,
        OfacCaseCreateRequestDataAttributes.JSON_PROPERTY_BIRTH_COUNTRY,
        OfacCaseCreateRequestDataAttributes.JSON_PROPERTY_BIRTH_CITY,
        OfacCaseCreateRequestDataAttributes.JSON_PROPERTY_PROVIDERS
    })
public class OfacCaseCreateRequestDataAttributes {
    // Each JSON_PROPERTY constant is the only place its wire name is spelled out. It is used by
    // the property order above and by the JsonProperty annotations on both the getter and the
    // setter, so editing the string renames the key for reading and writing at once.
    public static final String JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_NAME = "nationalIdImageFileName";
    private String nationalIdImageFileName;

    public static final String JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_SIZE = "nationalIdImageFileSize";
    // A boxed Long rather than a long, so the size can be absent. An unset size stays null and,
    // with ALWAYS inclusion, is written as null instead of 0.
    private Long nationalIdImageFileSize;

    public static final String JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_TYPE = "nationalIdImageFileType";
    private String nationalIdImageFileType;

    public static final String JSON_PROPERTY_NATIONAL_ID_ACI_ASYMMETRIC_OBJECT_KEY = "nationalIdAciAsymmetricObjectKey";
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
    // Unlike the other fields, this starts as an empty mutable list, so addProvidersItem can
    // append without a null check. It serializes as [] when nothing was added.
    private List<OfacCaseAttributesProviders> providers = new ArrayList<>();

    // Fluent setter for building requests in code: it assigns the field and returns this, so calls
    // chain, e.g. new OfacCaseCreateRequestDataAttributes().birthCountry(a).birthCity(b). The
    // other single-value fluent methods below work the same way.
    public OfacCaseCreateRequestDataAttributes nationalIdImageFileName(String nationalIdImageFileName) {
        this.nationalIdImageFileName = nationalIdImageFileName;
        return this;
    }

    // Nonnull and required = true document the field as mandatory in the API description. The
    // getter itself checks nothing and returns null when no value was set, and ALWAYS inclusion
    // then writes that null into the JSON. The other getters below behave the same way.
    @Nonnull
    @ApiModelProperty(required = true, value = "")
    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_NAME)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public String getNationalIdImageFileName() {
        return nationalIdImageFileName;
    }

    // Jackson calls this setter when reading JSON, and the shared JsonProperty name ties it to the
    // key the getter writes. Each setter below pairs with its getter in the same way.
    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_NAME)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public void setNationalIdImageFileName(String nationalIdImageFileName) {
        this.nationalIdImageFileName = nationalIdImageFileName;
    }

    public OfacCaseCreateRequestDataAttributes nationalIdImageFileSize(Long nationalIdImageFileSize) {
        this.nationalIdImageFileSize = nationalIdImageFileSize;
        return this;
    }

    @Nonnull
    @ApiModelProperty(required = true, value = "")
    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_SIZE)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public Long getNationalIdImageFileSize() {
        return nationalIdImageFileSize;
    }

    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_SIZE)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public void setNationalIdImageFileSize(Long nationalIdImageFileSize) {
        this.nationalIdImageFileSize = nationalIdImageFileSize;
    }

    public OfacCaseCreateRequestDataAttributes nationalIdImageFileType(String nationalIdImageFileType) {
        this.nationalIdImageFileType = nationalIdImageFileType;
        return this;
    }

    @Nonnull
    @ApiModelProperty(required = true, value = "")
    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_TYPE)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public String getNationalIdImageFileType() {
        return nationalIdImageFileType;
    }

    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_IMAGE_FILE_TYPE)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public void setNationalIdImageFileType(String nationalIdImageFileType) {
        this.nationalIdImageFileType = nationalIdImageFileType;
    }

    public OfacCaseCreateRequestDataAttributes nationalIdAciAsymmetricObjectKey(String nationalIdAciAsymmetricObjectKey) {
        this.nationalIdAciAsymmetricObjectKey = nationalIdAciAsymmetricObjectKey;
        return this;
    }

    @Nonnull
    @ApiModelProperty(required = true, value = "")
    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ASYMMETRIC_OBJECT_KEY)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public String getNationalIdAciAsymmetricObjectKey() {
        return nationalIdAciAsymmetricObjectKey;
    }

    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ASYMMETRIC_OBJECT_KEY)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public void setNationalIdAciAsymmetricObjectKey(String nationalIdAciAsymmetricObjectKey) {
        this.nationalIdAciAsymmetricObjectKey = nationalIdAciAsymmetricObjectKey;
    }

    public OfacCaseCreateRequestDataAttributes nationalIdAciEncryptedObjectKey(String nationalIdAciEncryptedObjectKey) {
        this.nationalIdAciEncryptedObjectKey = nationalIdAciEncryptedObjectKey;
        return this;
    }

    @Nonnull
    @ApiModelProperty(required = true, value = "")
    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_KEY)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public String getNationalIdAciEncryptedObjectKey() {
        return nationalIdAciEncryptedObjectKey;
    }

    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_KEY)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public void setNationalIdAciEncryptedObjectKey(String nationalIdAciEncryptedObjectKey) {
        this.nationalIdAciEncryptedObjectKey = nationalIdAciEncryptedObjectKey;
    }

    public OfacCaseCreateRequestDataAttributes nationalIdAciEncryptedObjectIV(String nationalIdAciEncryptedObjectIV) {
        this.nationalIdAciEncryptedObjectIV = nationalIdAciEncryptedObjectIV;
        return this;
    }

    @Nonnull
    @ApiModelProperty(required = true, value = "")
    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_I_V)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public String getNationalIdAciEncryptedObjectIV() {
        return nationalIdAciEncryptedObjectIV;
    }

    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_OBJECT_I_V)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public void setNationalIdAciEncryptedObjectIV(String nationalIdAciEncryptedObjectIV) {
        this.nationalIdAciEncryptedObjectIV = nationalIdAciEncryptedObjectIV;
    }

    public OfacCaseCreateRequestDataAttributes nationalIdAciEncryptedContent(String nationalIdAciEncryptedContent) {
        this.nationalIdAciEncryptedContent = nationalIdAciEncryptedContent;
        return this;
    }

    @Nonnull
    @ApiModelProperty(required = true, value = "")
    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_CONTENT)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public String getNationalIdAciEncryptedContent() {
        return nationalIdAciEncryptedContent;
    }

    @JsonProperty(JSON_PROPERTY_NATIONAL_ID_ACI_ENCRYPTED_CONTENT)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public void setNationalIdAciEncryptedContent(String nationalIdAciEncryptedContent) {
        this.nationalIdAciEncryptedContent = nationalIdAciEncryptedContent;
    }

    public OfacCaseCreateRequestDataAttributes birthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
        return this;
    }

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
        this.birthCountry = birthCountry;
    }

    public OfacCaseCreateRequestDataAttributes birthCity(String birthCity) {
        this.birthCity = birthCity;
        return this;
    }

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

    // Keeps the caller's list by reference, so later changes on either side are shared. After
    // passing null, addProvidersItem throws NullPointerException, and after passing an
    // unmodifiable list it throws UnsupportedOperationException.
    public OfacCaseCreateRequestDataAttributes providers(List<OfacCaseAttributesProviders> providers) {
        this.providers = providers;
        return this;
    }

    public OfacCaseCreateRequestDataAttributes addProvidersItem(OfacCaseAttributesProviders providersItem) {
        // Appends to whichever list is currently held, including one supplied through providers or
        // setProviders, so that caller's list grows too.
        this.providers.add(providersItem);
        return this;
    }

    // Returns the live list rather than a copy, so changes made through it alter this object and
    // its equals and hashCode results.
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
        // Identity shortcut taken before comparing the ten fields.
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class, even when all fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OfacCaseCreateRequestDataAttributes ofacCaseCreateRequestDataAttributes = (OfacCaseCreateRequestDataAttributes) o;
        // Objects.equals treats two nulls as equal, so fields unset on both sides match. Providers
        // are compared element by element in order through List.equals, so the same providers in a
        // different order make the objects unequal.
        return Objects.equals(this.nationalIdImageFileName, ofacCaseCreateRequestDataAttributes.nationalIdImageFileName) &&
                Objects.equals(this.nationalIdImageFileSize, ofacCaseCreateRequestDataAttributes.nationalIdImageFileSize) &&
                Objects.equals(this.nationalIdImageFileType, ofacCaseCreateRequestDataAttributes.nationalIdImageFileType) &&
                Objects.equals(this.nationalIdAciAsymmetricObjectKey, ofacCaseCreateRequestDataAttributes.nationalIdAciAsymmetricObjectKey) &&
                Objects.equals(this.nationalIdAciEncryptedObjectKey, ofacCaseCreateRequestDataAttributes.nationalIdAciEncryptedObjectKey) &&
                Objects.equals(this.nationalIdAciEncryptedObjectIV, ofacCaseCreateRequestDataAttributes.nationalIdAciEncryptedObjectIV) &&
                Objects.equals(this.nationalIdAciEncryptedContent, ofacCaseCreateRequestDataAttributes.nationalIdAciEncryptedContent) &&
                Objects.equals(this.birthCountry, ofacCaseCreateRequestDataAttributes.birthCountry) &&
                Objects.equals(this.birthCity, ofacCaseCreateRequestDataAttributes.birthCity) &&
                Objects.equals(this.providers, ofacCaseCreateRequestDataAttributes.providers);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal objects get equal hash codes.
        // Because providers is mutable and returned live, changing it after the object is stored
        // in a HashSet or used as a HashMap key leaves the object in the wrong bucket.
        return Objects.hash(nationalIdImageFileName, nationalIdImageFileSize, nationalIdImageFileType, nationalIdAciAsymmetricObjectKey, nationalIdAciEncryptedObjectKey, nationalIdAciEncryptedObjectIV, nationalIdAciEncryptedContent, birthCountry, birthCity, providers);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Builds a class header, then one line per field indented four spaces, then a closing
        // brace.
        sb.append("class OfacCaseCreateRequestDataAttributes {\n");
        sb.append("    nationalIdImageFileName: ").append(toIndentedString(nationalIdImageFileName)).append("\n");
        sb.append("    nationalIdImageFileSize: ").append(toIndentedString(nationalIdImageFileSize)).append("\n");
        sb.append("    nationalIdImageFileType: ").append(toIndentedString(nationalIdImageFileType)).append("\n");
        sb.append("    nationalIdAciAsymmetricObjectKey: ").append(toIndentedString(nationalIdAciAsymmetricObjectKey)).append("\n");
        sb.append("    nationalIdAciEncryptedObjectKey: ").append(toIndentedString(nationalIdAciEncryptedObjectKey)).append("\n");
        sb.append("    nationalIdAciEncryptedObjectIV: ").append(toIndentedString(nationalIdAciEncryptedObjectIV)).append("\n");
        sb.append("    nationalIdAciEncryptedContent: ").append(toIndentedString(nationalIdAciEncryptedContent)).append("\n");
        sb.append("    birthCountry: ").append(toIndentedString(birthCountry)).append("\n");
        sb.append("    birthCity: ").append(toIndentedString(birthCity)).append("\n");
        // A provider's own toString may span several lines. toIndentedString shifts those extra
        // lines so they stay nested under this field.
        sb.append("    providers: ").append(toIndentedString(providers)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    // Renders null as the text null. Otherwise it adds four spaces after every line break, e.g. a
    // value printing as "a\nb" becomes "a\n    b", so nested model output lines up inside the
    // enclosing block.
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");

    }

}
