/*
 * Holds one page of app resources, which Jackson reads from and writes to the JSON "data" array.
 */
package com.apple.transporter.iris.asc.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A page of app resources.
 */
@JsonPropertyOrder({
        AppsResponse.JSON_PROPERTY_DATA
})
public class AppsResponse {
    public static final String JSON_PROPERTY_DATA = "data";
    // The field stays null when the JSON has no data member, so getData returns null rather than
    // an empty list.
    private List<App> data;

    public AppsResponse() {
    }

    /**
     * Get data
     * @return data
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public List<App> getData() {
        return data;
    }

    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setData(List<App> data) {
        // The list passed in is stored as it is, not copied, so later changes to it show through
        // getData.
        this.data = data;
    }

}
