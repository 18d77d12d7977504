package com.apple.transporter.core.collections;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of immutable Set builder.
 *
 */
public class ImmutableSetBuilder<T> implements SetBuilder<T>
{
	/**
	 * The built set is a read-only view over this same HashSet, so adding after build changes sets
	 * already returned.
	 */
	private Set<T> set;
	
    {
        set = new HashSet<T>();
    }
    
    @Override public SetBuilder<T> add(T value)
    {
        set.add(value);
        return this;
    }
    
    @Override public Set<T> build()
    {
        // Duplicates collapse according to HashSet equality; null values are accepted.
        return Collections.unmodifiableSet(set);
    }
    
    /**
     * Create a new mutable builder
     * @param <T> the type of object that will be stored in the set
     * @return mutable builder
     */
    static public <T> SetBuilder<T> builder() {
        return new ImmutableSetBuilder<T>();
    }
}
