/*
 * Carries the attributes sent when creating an upload file: its asset type, file name and size,
 * written in that key order. Values are set with chainable methods that return this and are read
 * by annotated getters that Jackson serialises. The asset type converts to and from its wire
 * string through a nested enum with a catch-all constant.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nullable;

/**
 * The attributes of a new background asset upload file.
 */
@JsonPropertyOrder({
        BackgroundAssetUploadFileCreateRequestDataAttributes.JSON_PROPERTY_ASSET_TYPE,
        BackgroundAssetUploadFileCreateRequestDataAttributes.JSON_PROPERTY_FILE_NAME,
        BackgroundAssetUploadFileCreateRequestDataAttributes.JSON_PROPERTY_FILE_SIZE
})
public class BackgroundAssetUploadFileCreateRequestDataAttributes {
    // Uses the same wire strings, ASSET and MANIFEST, as the upload file attributes enum, but is
    // declared separately in this class.
    public enum AssetTypeEnum {
        ASSET("ASSET"),

        MANIFEST("MANIFEST"),

        /**
         * This value is returned if a new value is provided from the server, but is unknown to this version of the generated client.
         */
        UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

        private final String value;

        AssetTypeEnum(String value) {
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
        public static AssetTypeEnum fromValue(String value) {
            // Case-sensitive scan over the constants; for example, asset or null do not match and
            // yield the fallback.
            for (AssetTypeEnum b : AssetTypeEnum.values()) {
                if (b.value.equals(value)) {
                    return b;
                }
            }
            // A value this client does not know maps to UNKNOWN_DEFAULT_OPEN_API instead of failing.
            return UNKNOWN_DEFAULT_OPEN_API;
        }
    }

    public static final String JSON_PROPERTY_ASSET_TYPE = "assetType";
    private AssetTypeEnum assetType;

    public static final String JSON_PROPERTY_FILE_NAME = "fileName";
    private String fileName;

    public static final String JSON_PROPERTY_FILE_SIZE = "fileSize";
    // Boxed, so an unset size is null rather than zero.
    private Long fileSize;

    public BackgroundAssetUploadFileCreateRequestDataAttributes() {
    }

    // Chainable: returns this, so a caller can write
    // assetType(ASSET).fileName(name).fileSize(size) on a new instance.
    public BackgroundAssetUploadFileCreateRequestDataAttributes assetType(AssetTypeEnum assetType) {
        this.assetType = assetType;
        return this;
    }

    /**
     * Get assetType
     * @return assetType
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ASSET_TYPE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public AssetTypeEnum getAssetType() {
        return assetType;
    }

    // Stored as given; no check for null or empty names is made here.
    public BackgroundAssetUploadFileCreateRequestDataAttributes fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * Get fileName
     * @return fileName
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_FILE_NAME)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getFileName() {
        return fileName;
    }

    // Accepts null, which clears a previously set size.
    public BackgroundAssetUploadFileCreateRequestDataAttributes fileSize(Long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    /**
     * Get fileSize
     * @return fileSize
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_FILE_SIZE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public Long getFileSize() {
        return fileSize;
    }

}
