/*
 * Tests DateRangePager, which keeps a start..end window and moves its start past the latest
 * timestamp accepted through updateState. The tests cover the range string, the rejection of
 * repeated keys and of times outside the window, and when shouldContinue turns false.
 */
package com.apple.transporter.corella.internal.impl;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DateRangePagerTest {
    private static final OffsetDateTime START = OffsetDateTime.parse("2024-01-01T00:00Z");
    private static final OffsetDateTime END = OffsetDateTime.parse("2024-12-31T23:59:59Z");

    @Test
    void theNextPageStartsJustAfterTheLatestItemSeen() {
        DateRangePager<String> pager = new DateRangePager<>(START, END);
        assertEquals("2024-01-01T00:00:00Z..2024-12-31T23:59:59Z", pager.rangeString());

        assertTrue(pager.updateState("a", OffsetDateTime.parse("2024-03-01T10:00Z")));
        // The older February item is still accepted, but the range start stays tied to the latest
        // time seen, March 1.
        assertTrue(pager.updateState("b", OffsetDateTime.parse("2024-02-01T10:00Z")));

        // The new start is one nanosecond after 10:00 on March 1, and the end is unchanged.
        assertEquals("2024-03-01T10:00:00.000000001Z..2024-12-31T23:59:59Z", pager.rangeString());
        assertTrue(pager.shouldContinue());
    }

    @Test
    void repeatedAndOutOfRangeItemsAreRejected() {
        DateRangePager<String> pager = new DateRangePager<>(START, END);
        assertTrue(pager.updateState("a", OffsetDateTime.parse("2024-03-01T10:00Z")));

        // Key "a" was already accepted, so it is rejected again even with a newer time.
        assertFalse(pager.updateState("a", OffsetDateTime.parse("2024-03-02T10:00Z")));
        assertFalse(pager.updateState("early", OffsetDateTime.parse("2023-12-31T23:59Z")));
        assertFalse(pager.updateState("late", OffsetDateTime.parse("2025-01-01T00:00Z")));
    }

    @Test
    void pagingStopsOnceTheEndDateIsReached() {
        DateRangePager<String> pager = new DateRangePager<>(START, END);

        // An item stamped exactly at END is enough for shouldContinue to report false.
        pager.updateState("last", END);

        assertFalse(pager.shouldContinue());
    }
}
