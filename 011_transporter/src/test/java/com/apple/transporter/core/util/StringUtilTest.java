package com.apple.transporter.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void sizeSpecsUseBinaryUnitsAndNullIsZero() {
        assertEquals(10L * 1024 * 1024, StringUtil.sizeSpecToLong("10M"));
        assertEquals(2048L, StringUtil.sizeSpecToLong("2kb"));
        assertEquals(0L, StringUtil.sizeSpecToLong(null));
        assertThrows(NumberFormatException.class, () -> StringUtil.sizeSpecToLong("ten"));
    }

    @Test
    void joinUsesTheTwoItemSeparatorOnlyForTwoItems() {
        assertEquals("a or b", StringUtil.join(List.of("a", "b"), ", ", ", or ", " or "));
        assertEquals("a, b, or c", StringUtil.join(List.of("a", "b", "c"), ", ", ", or ", " or "));
    }
}
