package com.apple.transporter.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * String helpers: emptiness tests, hex, size specs and joining lists for messages.
 */
public final class StringUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtil() {
    }

    public static boolean stringIsNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The value (trimmed first when trim is set) if it is neither null nor empty.
     */
    public static Optional<String> stringIsNullOrEmpty(String s, boolean trim) {
        if (s == null) {
            return Optional.empty();
        }
        String value = trim ? s.trim() : s;
        // Emptiness is judged after trimming, so "  " gives empty when trim is set and is returned
        // unchanged otherwise.
        return value.isEmpty() ? Optional.empty() : Optional.of(value);
    }

    public static boolean stringIsNotNullAndNotEmpty(String s) {
        return !stringIsNullOrEmpty(s);
    }

    /**
     * The first value that is neither null nor empty.
     */
    public static Optional<String> coalesce(String... values) {
        // Values are not trimmed, so a blank "  " is taken as found.
        for (String value : values) {
            if (stringIsNotNullAndNotEmpty(value)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /** Lower-case hex digits of the bytes, two a byte. */
    public static String byteArrayToHexString(byte[] bytes) {
        final char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops sign bits, so a negative byte such as -1 gives "ff"
            // and never a negative index.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * The text repeated count times, e.g. (3, "*") gives "***".
     */
    public static String fillString(int count, String text) {
        // A zero or negative count gives "" without reading text.
        return count > 0 ? text.repeat(count) : "";
    }

    /**
     * "10m" gives 10 * 1024 * 1024, "2kb" gives 2048, a value with no suffix is a byte count and
     * null gives 0; text that does not parse throws NumberFormatException.
     */
    public static long sizeSpecToLong(String spec) {
        if (spec == null) {
            return 0;
        }
        // After trimming, an empty spec or a bare suffix such as "k" leaves nothing to parse and
        // throws NumberFormatException.
        spec = spec.trim().toLowerCase();
        // A "kb" spec ends in 'b' and falls past the "k" test, so each test matches only its own
        // suffix.
        if (spec.endsWith("k")) {
            return Long.parseLong(spec.substring(0, spec.length() - 1)) * 1024;
        } else if (spec.endsWith("kb")) {
            return Long.parseLong(spec.substring(0, spec.length() - 2)) * 1024;
        } else if (spec.endsWith("m")) {
            return Long.parseLong(spec.substring(0, spec.length() - 1)) * 1024 * 1024;
        } else if (spec.endsWith("mb")) {
            return Long.parseLong(spec.substring(0, spec.length() - 2)) * 1024 * 1024;
        } else if (spec.endsWith("g")) {
            return Long.parseLong(spec.substring(0, spec.length() - 1)) * 1024 * 1024 * 1024;
        } else if (spec.endsWith("gb")) {
            return Long.parseLong(spec.substring(0, spec.length() - 2)) * 1024 * 1024 * 1024;
        }
        // A leading sign is accepted: "-5" gives -5 and "-2k" gives -2048.
        return Long.parseLong(spec);
    }

    /**
     * Division truncates: 1536 gives "1K" and 5000000 gives "4M"; megabytes are the largest unit.
     */
    public static String longToSizeSpec(long size) {
        // Negative sizes are always below 1024 and come back as plain numbers.
        if (size < 1024) {
            return String.valueOf(size);
        }
        size /= 1024;
        if (size < 1024) {
            return size + "K";
        }
        size /= 1024;
        // Nothing scales past megabytes: 5 GiB gives "5120M".
        return size + "M";
    }

    /**
     * Joins the items for a message: separator between items, lastSeparator before the last of
     * three or more, twoItemSeparator between exactly two (lastSeparator when null). For example
     * (["a","b","c"], ", ", ", or ", " or ") gives "a, b, or c" and (["a","b"], ...) gives "a or b".
     */
    public static String join(Collection<?> items, String separator, String lastSeparator, String twoItemSeparator) {
        // Every item becomes text; a null item becomes "null".
        List<String> values = new ArrayList<>();
        for (Object item : items) {
            values.add(String.valueOf(item));
        }
        // Exactly two items take the two-item separator; one item comes back alone and none gives
        // "".
        if (values.size() == 2) {
            return values.get(0) + (twoItemSeparator != null ? twoItemSeparator : lastSeparator) + values.get(1);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            // With three or more items only the final join uses lastSeparator.
            if (i > 0) {
                sb.append(i == values.size() - 1 ? lastSeparator : separator);
            }
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    /**
     * As join, leaving out null and empty items when skipEmpty is set.
     */
    public static String join(Collection<?> items, String separator, String lastSeparator, String twoItemSeparator, boolean skipEmpty) {
        if (!skipEmpty) {
            return join(items, separator, lastSeparator, twoItemSeparator);
        }
        List<Object> kept = new ArrayList<>();
        for (Object item : items) {
            // Items whose text is empty are dropped along with nulls, and the two-item rule then
            // applies to the count left.
            if (item != null && !item.toString().isEmpty()) {
                kept.add(item);
            }
        }
        return join(kept, separator, lastSeparator, twoItemSeparator);
    }
}
