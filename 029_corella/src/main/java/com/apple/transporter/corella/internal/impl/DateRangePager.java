package com.apple.transporter.corella.internal.impl;

import com.apple.transporter.params.api.ParamCheck;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is used to manage state for methods that page across a data range performing operations on
 * items.
 *
 * @param <T> the type of the identifiers for items processed.
 */
public class DateRangePager<T> {

    /**
     * The original range bounds stay fixed, while currentStartDateTime moves forward as items are
     * seen.
     */
    private final OffsetDateTime startDateTime;
    private final OffsetDateTime endDateTime;

    private OffsetDateTime currentStartDateTime;
    private int pageCounter;


    /**
     * Grows with every item accepted and is never cleared, so duplicates are rejected across all
     * pages.
     */
    private final Set<T> processedIdentifiers;

    public DateRangePager(@Nonnull final OffsetDateTime startDateTime, @Nullable final OffsetDateTime endDateTime) {
        this.processedIdentifiers = new HashSet<>();
        this.startDateTime = ParamCheck.requireNonNull(startDateTime, "startDateTime");
        this.endDateTime = endDateTime;
        currentStartDateTime = startDateTime;
    }

    /**
     * Increments the page count which gets used to name the output location for the current page.
     *
     * @return the current page count.
     */
    public int pageCount() {
        // Pre-increment makes the first call return 1.
        return ++pageCounter;
    }

    /**
     * Adds the given identifier to the set of identifiers processed by the associated service and also
     * updates the start of the next query range to iterate across. This should be invoked by the
     * service for each item processed.
     *
     * @param identifier the identifier of the item.
     * @param updateDateTime the update date/time on the item being processed. Optional.
     * @return true if the item hasn't been processed before and needs to be. It's recommended that
     *         processing should not continue if the identifier has already been processed.
     */
    public boolean updateState(@Nonnull final T identifier, @Nullable final OffsetDateTime updateDateTime) {
        ParamCheck.requireNonNull(identifier, "identifier");
        // Already-seen items are rejected first, before any date check.
        if (processedIdentifiers.contains(identifier)) {
            return false;
        }
        // Items with no update time are still recorded but never move the watermark.
        if (null != updateDateTime) {
            // Items outside the original range are rejected without being recorded, so they are
            // checked again if seen later.
            if (updateDateTime.isBefore(startDateTime)) {
                return false;
            } else if (null != endDateTime && endDateTime.isBefore(updateDateTime)) {
                return false;
            } else if (currentStartDateTime.isBefore(updateDateTime)) {
                // This could still be the most recent update. Up the watermark.
                currentStartDateTime = updateDateTime.plusNanos(1);
            }
        }
        processedIdentifiers.add(identifier);

        return true;
    }

    public boolean shouldContinue() {
        // With no end date paging never stops on dates, so the caller must stop another way, for
        // example on an empty page.
        if (null == endDateTime) {
            return true;
        }
        // Stops once the watermark reaches the end date; equal times also stop.
        return endDateTime.isAfter(currentStartDateTime);
    }


    /**
     * Given this method is called after updateState has been called on the paginator, this method will return
     * string that describes the upper and lower bounds of updated dates covered by the previous page.
     */
    public String rangeString() {
        DateTimeFormatter dtf = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        String startDateString = dtf.format(currentStartDateTime);
        // With no end date the range is open ended, e.g. "2020-01-01T00:00Z..".
        String endDateString = Optional.ofNullable(endDateTime)
                .map(dtf::format)
                .orElse(null);
        return Optional.ofNullable(endDateString)
                .map(ed -> String.format("%s..%s", startDateString,ed))
                .orElse(String.format("%s..",startDateString));
    }
}
