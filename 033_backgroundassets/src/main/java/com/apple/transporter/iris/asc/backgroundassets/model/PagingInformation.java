/*
 * Wraps the paging object for Jackson under the single JSON key paging. A getter and setter store
 * it without checks, and it is null when the JSON lacks that key or the setter is given null.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The paging information of a page of resources.
 */
@JsonPropertyOrder({
        PagingInformation.JSON_PROPERTY_PAGING
})
public class PagingInformation {
    public static final String JSON_PROPERTY_PAGING = "paging";
    // The counts and the cursor live in this nested object, so readers must go through getPaging()
    // before reaching them.
    private PagingInformationPaging paging;

    public PagingInformation() {
    }

    /**
     * Get paging
     * @return paging
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_PAGING)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public PagingInformationPaging getPaging() {
        return paging;
    }

    @JsonProperty(JSON_PROPERTY_PAGING)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setPaging(PagingInformationPaging paging) {
        this.paging = paging;
    }

}
