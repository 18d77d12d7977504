/*
 * Carries the descriptive fields of a background asset version (creation timestamp, platform list,
 * state and version string) as a Jackson-bound bean. The getter and setter of each field carry the
 * same property name, so reading and writing use one JSON key per field. Nothing is validated or
 * defaulted, so any field missing from the JSON stays null.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Attributes of a background asset version.
 */
@JsonPropertyOrder({
        // Fixes the output key order: createdDate, platforms, state, version.
        BackgroundAssetVersionAttributes.JSON_PROPERTY_CREATED_DATE,
        BackgroundAssetVersionAttributes.JSON_PROPERTY_PLATFORMS,
        BackgroundAssetVersionAttributes.JSON_PROPERTY_STATE,
        BackgroundAssetVersionAttributes.JSON_PROPERTY_VERSION
})
public class BackgroundAssetVersionAttributes {
    public static final String JSON_PROPERTY_CREATED_DATE = "createdDate";
    // Stored as an OffsetDateTime, so the offset given in the JSON text is kept; Jackson needs
    // java.time support registered on the mapper to read or write it.
    private OffsetDateTime createdDate;

    public static final String JSON_PROPERTY_PLATFORMS = "platforms";
    // The list reference is stored and returned as given, without a copy, so changes a caller
    // makes to the list from getPlatforms() or passed to setPlatforms() show up in this object.
    private List<Platform> platforms;

    public static final String JSON_PROPERTY_STATE = "state";
    private BackgroundAssetVersionState state;

    public static final String JSON_PROPERTY_VERSION = "version";
    // Kept as a plain string; nothing here parses, checks or compares it.
    private String version;

    public BackgroundAssetVersionAttributes() {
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

    /**
     * Get platforms
     * @return platforms
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_PLATFORMS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public List<Platform> getPlatforms() {
        return platforms;
    }

    @JsonProperty(JSON_PROPERTY_PLATFORMS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setPlatforms(List<Platform> platforms) {
        this.platforms = platforms;
    }

    /**
     * Get state
     * @return state
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_STATE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetVersionState getState() {
        return state;
    }

    @JsonProperty(JSON_PROPERTY_STATE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setState(BackgroundAssetVersionState state) {
        this.state = state;
    }

    /**
     * Get version
     * @return version
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getVersion() {
        return version;
    }

    @JsonProperty(JSON_PROPERTY_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setVersion(String version) {
        this.version = version;
    }

}
