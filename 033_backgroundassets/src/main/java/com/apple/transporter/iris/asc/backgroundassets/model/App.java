/*
 * Maps an app resource to and from JSON with Jackson. It carries an optional id and an attributes
 * object, each read and written through a getter and setter under a fixed JSON key.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * An app resource.
 */
@JsonPropertyOrder({
        // Jackson writes id before attributes, whatever order the getters appear in.
        App.JSON_PROPERTY_ID,
        App.JSON_PROPERTY_ATTRIBUTES
})
public class App {
    // The key constants are shared by the order list and the property annotations.
    public static final String JSON_PROPERTY_ID = "id";
    private String id;

    public static final String JSON_PROPERTY_ATTRIBUTES = "attributes";
    private AppAttributes attributes;

    // Jackson needs this no-argument constructor to create the object before calling the setters.
    public App() {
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

    // The setter is annotated too, so the id key maps here when reading JSON.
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
    public AppAttributes getAttributes() {
        return attributes;
    }

    @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setAttributes(AppAttributes attributes) {
        this.attributes = attributes;
    }

}
