/*
 * Holds the included list of a response as a mutable Jackson bean with one nullable property.
 */
package com.apple.transporter.iris.olympus.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A page of actors, with the resources they name included.
 */
@JsonPropertyOrder({
        ActorsResponse.JSON_PROPERTY_INCLUDED
})
public class ActorsResponse {
    public static final String JSON_PROPERTY_INCLUDED = "included";
    // Each element is an ActorsResponseIncludedInner. The field is null when the member was absent
    // from the JSON or was never set.
    private List<ActorsResponseIncludedInner> included;

    public ActorsResponse() {
    }

    /**
     * Get included
     * @return included
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_INCLUDED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public List<ActorsResponseIncludedInner> getIncluded() {
        // Returns the same list the setter stored, so callers that edit it change this object's
        // list directly.
        return included;
    }

    @JsonProperty(JSON_PROPERTY_INCLUDED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setIncluded(List<ActorsResponseIncludedInner> included) {
        this.included = included;
    }

}
