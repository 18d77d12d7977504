/*
 * Holds the body of a create request as three parts, written in the order type, attributes,
 * relationships: a resource type string enum, the new file's attributes, and its link to a
 * background asset version. Each part is set through a chainable method that returns this. Each is
 * read back through an annotated getter that Jackson uses when writing JSON. Whether a null part
 * appears in the output follows the mapper's default inclusion.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nullable;

/**
 * The data of a background asset upload file create request.
 */
@JsonPropertyOrder({
        BackgroundAssetUploadFileCreateRequestData.JSON_PROPERTY_TYPE,
        BackgroundAssetUploadFileCreateRequestData.JSON_PROPERTY_ATTRIBUTES,
        BackgroundAssetUploadFileCreateRequestData.JSON_PROPERTY_RELATIONSHIPS
})
public class BackgroundAssetUploadFileCreateRequestData {
    // Jackson writes the string from getValue, so BACKGROUND_ASSET_UPLOAD_FILES goes out as
    // backgroundAssetUploadFiles.
    public enum TypeEnum {
        BACKGROUND_ASSET_UPLOAD_FILES("backgroundAssetUploadFiles"),

        /**
         * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
         */
        UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

        private final String value;

        TypeEnum(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        @JsonCreator
        public static TypeEnum fromValue(String value) {
            // Matches the exact, case-sensitive wire string. Null, or differently cased input such
            // as BackgroundAssetUploadFiles, falls through to the fallback.
            for (TypeEnum b : TypeEnum.values()) {
                if (b.value.equals(value)) {
                    return b;
                }
            }
            // A value this client does not know maps to UNKNOWN_DEFAULT_OPEN_API instead of failing.
            return UNKNOWN_DEFAULT_OPEN_API;
        }
    }

    public static final String JSON_PROPERTY_TYPE = "type";
    // Left null until type(...) is called; nothing here sets a default.
    private TypeEnum type;

    public static final String JSON_PROPERTY_ATTRIBUTES = "attributes";
    private BackgroundAssetUploadFileCreateRequestDataAttributes attributes;

    public static final String JSON_PROPERTY_RELATIONSHIPS = "relationships";
    private BackgroundAssetUploadFileCreateRequestDataRelationships relationships;

    public BackgroundAssetUploadFileCreateRequestData() {
    }

    // Each chainable setter changes and returns this same instance, so the three parts can be set
    // in any order before serialisation.
    public BackgroundAssetUploadFileCreateRequestData type(TypeEnum type) {
        this.type = type;
        return this;
    }

    /**
     * Get type
     * @return type
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_TYPE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public TypeEnum getType() {
        return type;
    }

    public BackgroundAssetUploadFileCreateRequestData attributes(BackgroundAssetUploadFileCreateRequestDataAttributes attributes) {
        this.attributes = attributes;
        return this;
    }

    /**
     * Get attributes
     * @return attributes
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetUploadFileCreateRequestDataAttributes getAttributes() {
        return attributes;
    }

    public BackgroundAssetUploadFileCreateRequestData relationships(BackgroundAssetUploadFileCreateRequestDataRelationships relationships) {
        this.relationships = relationships;
        return this;
    }

    /**
     * Get relationships
     * @return relationships
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_RELATIONSHIPS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetUploadFileCreateRequestDataRelationships getRelationships() {
        return relationships;
    }

}
