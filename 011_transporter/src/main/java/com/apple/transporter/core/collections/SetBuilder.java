package com.apple.transporter.core.collections;

import java.util.Set;
import java.util.function.Function;

/**
 * A simple builder interface for immutable sets
 * 
 *
 */
public interface SetBuilder<T>
{
    /**
     * Adds the value to the set
     * @param value the value
     * @return this builder
     */
    SetBuilder<T> add(T value);
    
    /**
     * Build the set
     * @return set that was created
     */
    Set<T> build();
    
    /**
     * Builds first then passes result to the {@link Function}
     * @param setFunction the function to receive the new set
     * @return result
     */
    default <U> U map(Function<Set<T>, U> setFunction)
    {
        // Each call builds again; nothing is cached between calls.
        return setFunction.apply(build());
    }
}
