/*
 * Models one background asset resource as three JSON members, id, attributes and relationships,
 * written in that order. Jackson creates it with the no-argument constructor and fills each member
 * through its annotated setter. The attributes and relationships objects are nested beans bound
 * the same way, so a response document deserializes into this object graph in one pass.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * A background asset (asset pack) of an app.
 */
@JsonPropertyOrder({
        BackgroundAsset.JSON_PROPERTY_ID,
        BackgroundAsset.JSON_PROPERTY_ATTRIBUTES,
        BackgroundAsset.JSON_PROPERTY_RELATIONSHIPS
})
public class BackgroundAsset {
    public static final String JSON_PROPERTY_ID = "id";
    // The server-side identifier of the asset, kept as a plain string and not parsed or checked
    // here.
    private String id;

    public static final String JSON_PROPERTY_ATTRIBUTES = "attributes";
    private BackgroundAssetAttributes attributes;

    public static final String JSON_PROPERTY_RELATIONSHIPS = "relationships";
    // Null when the document has no relationships member. getRelationships returns the object held
    // in this field, so changes made through it are visible on this asset.
    private BackgroundAssetRelationships relationships;

    public BackgroundAsset() {
    }

    /**
     * Get id
     * @return id
     */
    @Nullable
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

    /**
     * Get attributes
     * @return attributes
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetAttributes getAttributes() {
        return attributes;
    }

    @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setAttributes(BackgroundAssetAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Get relationships
     * @return relationships
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_RELATIONSHIPS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetRelationships getRelationships() {
        return relationships;
    }

    @JsonProperty(JSON_PROPERTY_RELATIONSHIPS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setRelationships(BackgroundAssetRelationships relationships) {
        this.relationships = relationships;
    }

}
