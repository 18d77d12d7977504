// Stand-in for the maker's WebObjects foundation classes (com.webobjects.foundation), which cannot
// be had: only the members the transporter calls.
package com.webobjects.foundation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An immutable dictionary, as read from a property list.
 */
public class NSDictionary<K, V> {
    private final Map<K, V> map;

    public NSDictionary(Map<K, V> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    /** Null when there is no value for the key. */
    public V objectForKey(Object key) {
        return map.get(key);
    }

    /**
     * Follows a dot-separated path of keys through nested dictionaries; null when a key is missing
     * or a step is not a dictionary.
     */
    public Object valueForKeyPath(String keyPath) {
        Object current = this;
        for (String key : keyPath.split("\\.")) {
            if (!(current instanceof NSDictionary<?, ?> dictionary)) {
                return null;
            }
            current = dictionary.objectForKey(key);
        }
        return current;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
