/*
 * Holds the attributes of a background asset: its asset pack identifier, whether it is archived,
 * and its creation time. Jackson binds each one to the key in its constant through the annotated
 * getter and setter pairs. It writes them in the order assetPackIdentifier, archived, createdDate.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.time.OffsetDateTime;

/**
 * Attributes of a background asset.
 */
@JsonPropertyOrder({
        BackgroundAssetAttributes.JSON_PROPERTY_ASSET_PACK_IDENTIFIER,
        BackgroundAssetAttributes.JSON_PROPERTY_ARCHIVED,
        BackgroundAssetAttributes.JSON_PROPERTY_CREATED_DATE
})
public class BackgroundAssetAttributes {
    public static final String JSON_PROPERTY_ASSET_PACK_IDENTIFIER = "assetPackIdentifier";
    private String assetPackIdentifier;

    public static final String JSON_PROPERTY_ARCHIVED = "archived";
    // Boxed Boolean, so there are three states: true, false, or null when the key is absent or
    // null. Callers must not unbox it without a check.
    private Boolean archived;

    public static final String JSON_PROPERTY_CREATED_DATE = "createdDate";
    // Read from and written to the JSON value as an OffsetDateTime. Both need an ObjectMapper that
    // can handle java.time types; otherwise Jackson fails on this field. It is null when the key
    // is absent.
    private OffsetDateTime createdDate;

    public BackgroundAssetAttributes() {
    }

    /**
     * Get assetPackIdentifier
     * @return assetPackIdentifier
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ASSET_PACK_IDENTIFIER)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getAssetPackIdentifier() {
        return assetPackIdentifier;
    }

    @JsonProperty(JSON_PROPERTY_ASSET_PACK_IDENTIFIER)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setAssetPackIdentifier(String assetPackIdentifier) {
        this.assetPackIdentifier = assetPackIdentifier;
    }

    /**
     * Get archived
     * @return archived
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ARCHIVED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public Boolean getArchived() {
        return archived;
    }

    @JsonProperty(JSON_PROPERTY_ARCHIVED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    /**
     * Get createdDate
     * @return createdDate
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_CREATED_DATE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public OffsetDateTime getCreatedDate() {
        return createdDate;
    }

    @JsonProperty(JSON_PROPERTY_CREATED_DATE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setCreatedDate(OffsetDateTime createdDate) {
        this.createdDate = createdDate;
    }

}
