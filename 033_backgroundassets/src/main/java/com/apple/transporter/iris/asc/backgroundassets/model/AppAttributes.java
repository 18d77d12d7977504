/*
 * Holds the name and bundleId attributes of an app as a mutable bean that Jackson reads and writes
 * through the annotated getter and setter pairs. Each field maps to the JSON key held in its
 * constant, and the two keys are written in the order name, bundleId.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * Attributes of an app resource.
 */
@JsonPropertyOrder({
        // Refers to the key constants rather than literal text, so the written order follows them
        // even if a constant's text changes.
        AppAttributes.JSON_PROPERTY_NAME,
        AppAttributes.JSON_PROPERTY_BUNDLE_ID
})
public class AppAttributes {
    public static final String JSON_PROPERTY_NAME = "name";
    private String name;

    public static final String JSON_PROPERTY_BUNDLE_ID = "bundleId";
    private String bundleId;

    // Jackson uses this no-argument constructor to create the bean before calling the setters, so
    // both fields start null until their keys are read.
    public AppAttributes() {
    }

    /**
     * Get name
     * @return name
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_NAME)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getName() {
        return name;
    }

    @JsonProperty(JSON_PROPERTY_NAME)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get bundleId
     * @return bundleId
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_BUNDLE_ID)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getBundleId() {
        return bundleId;
    }

    @JsonProperty(JSON_PROPERTY_BUNDLE_ID)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

}
