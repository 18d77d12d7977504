package com.apple.transporter.core.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of immutable Map builder.
 *
 */
public class ImmutableMapBuilder<K, V> implements MapBuilder<K, V>
{
	/**
	 * The built map is a read-only view over this same HashMap, so putting after build changes
	 * maps already returned.
	 */
	private Map<K, V> map;

    {
        map = new HashMap<K, V>();
    }

    @Override public MapBuilder<K, V> put(K key, V value)
    {
        map.put(key, value);
        return this;
    }

    /**
     * Repeated calls return views of the same map. A key put twice keeps the last value.
     */
    @Override public Map<K, V> build()
    {
        return Collections.unmodifiableMap(map);
    }
}
