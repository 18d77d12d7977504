package com.apple.transporter.core.util;

import java.util.Map;

/**
 * Utility methods for working with {@link Map} objects
 *
 */
public class MapUtil {

    /**
     * Cannot instantiate
     */
    private MapUtil() {}

    /**
     * Given a map and a JSON key, determine the boolean value associated with the key.
     *
     * @param map the map to inspect
     * @param key the key associated
     * @return <code>true</code> if the expected object FOR the key is a Boolean and it is true, or a {@link Number}
     *             whose int value is 1, or a String with the value "true".  Returns <code>false</code> otherwise.
     */
    public static boolean booleanValueForKey(Map<String, ?> map, String key) {
        if(null == map || null == key) {
            return false;
        }

        Object value = map.get(key);

        if(null == value) {
            return false;
        }

        if(value instanceof Boolean) {
            return (Boolean) value;
        }

        if(value instanceof Number) {
            // Numbers are truncated with intValue, so 1.7 counts as true and 2 counts as false.
            return 1 == ((Number) value).intValue();
        }

        if(value instanceof String) {
            // Only "true" matches, ignoring case; "yes" or "1" as strings are false.
            return "true".equalsIgnoreCase((String) value);
        }

        return false;
    }

}
