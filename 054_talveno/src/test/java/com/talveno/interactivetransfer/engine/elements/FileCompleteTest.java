/*
 * Checks that FileComplete gives back a sent amount of 3,000,000,000, above the int range,
 * unchanged.
 */
package com.talveno.interactivetransfer.engine.elements;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FileCompleteTest {

    @Test
    void theSizeOfAFileOverTwoGibibytesIsReadBack() {
        FileComplete complete = new FileComplete((byte) 1, 3, 3_000_000_000L);
        assertEquals(3_000_000_000L, complete.getAmountSent());
    }
}
