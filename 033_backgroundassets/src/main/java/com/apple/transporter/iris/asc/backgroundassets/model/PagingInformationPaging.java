/*
 * Holds the numbers Jackson reads for a page: total, limit and nextCursor. Each is stored and
 * returned as given, with no checks or derived values. It is reached through
 * PagingInformation.getPaging().
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The total count, the page size and the cursor of the next page.
 */
@JsonPropertyOrder({
        PagingInformationPaging.JSON_PROPERTY_TOTAL,
        PagingInformationPaging.JSON_PROPERTY_LIMIT,
        PagingInformationPaging.JSON_PROPERTY_NEXT_CURSOR
})
public class PagingInformationPaging {
    public static final String JSON_PROPERTY_TOTAL = "total";
    // Integer rather than int, so a missing total stays null instead of reading as 0, and callers
    // must check for null before unboxing.
    private Integer total;

    public static final String JSON_PROPERTY_LIMIT = "limit";
    // Also a boxed Integer, and nothing here checks it against total or requires it to be
    // positive.
    private Integer limit;

    public static final String JSON_PROPERTY_NEXT_CURSOR = "nextCursor";
    // Stored as an opaque string, and this class neither parses it nor compares it with anything.
    private String nextCursor;

    public PagingInformationPaging() {
    }

    /**
     * Get total
     * @return total
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_TOTAL)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public Integer getTotal() {
        return total;
    }

    @JsonProperty(JSON_PROPERTY_TOTAL)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setTotal(Integer total) {
        this.total = total;
    }

    /**
     * Get limit
     * @return limit
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_LIMIT)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public Integer getLimit() {
        return limit;
    }

    @JsonProperty(JSON_PROPERTY_LIMIT)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /**
     * Get nextCursor
     * @return nextCursor
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_NEXT_CURSOR)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getNextCursor() {
        return nextCursor;
    }

    @JsonProperty(JSON_PROPERTY_NEXT_CURSOR)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setNextCursor(String nextCursor) {
        // Setting null clears the cursor, and whether a null is then written to JSON follows the
        // mapper's default inclusion.
        this.nextCursor = nextCursor;
    }

}
