package com.apple.transporter.core.collections;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A simple builder interface for immutable maps
 * 
 *
 */
public interface MapBuilder<K, V>
{
    /**
     * Puts the entry into the map
     * @param key the key
     * @param value the value
     * @return this builder
     */
    MapBuilder<K, V> put(K key, V value);
    
    /**
     * Build the map
     * @return map that was created
     */
    Map<K, V> build();
    
    /**
     * Puts the result of the {@link Supplier} under the given key, unless the result is null
     * @param key Provided key
     * @param valueSupplier Provides the result value
     * @return this builder
     */
    default MapBuilder<K, V> compute(K key, Supplier<V> valueSupplier)
    {
        V value = valueSupplier.get();
        // A null result leaves any earlier value for the key unchanged rather than storing or
        // removing it.
        if(null == value)
            return this;
        else
            return put(key, value);
    }
    
    /**
     * Builds first then passes result to the {@link Function}
     * @param mapFunction the function to receive the new map
     * @return result
     */
    default <T> T map(Function<Map<K,V>, T> mapFunction)
    {
        // Each call builds again; nothing is cached between calls.
        return mapFunction.apply(build());
    }
}
