package com.apple.transporter.core.util;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Abstract base class for objects that implement part of the Builder pattern.
 *
 */
public abstract class ObjectBuilder<T> {

    private final Supplier<T>                   objectSupplier;

    /**
     * This list keeps the order of registration, and build() applies the setters in that order, so
     * a later setter overrides an earlier one.
     */
    private final List<Consumer<? super T>>     setterFunctions = new LinkedList<>();

    /**
     * Constructor
     * @param objectSupplier a {@link Supplier} that supplies an "empty" instance of {@code T}
     */
    protected ObjectBuilder(Supplier<T> objectSupplier) {
        this.objectSupplier = objectSupplier;
    }

    /**
     * Register a setter function for an instance of {@link T}
     * @param setterFunc a {@link Consumer} that knows how to configure an instance of {@link T}
     */
    public void addSetter(Consumer<T> setterFunc) {
        setterFunctions.add(setterFunc);
    }

    /**
     * Build the object represented by the {@link ObjectBuilder}
     * @return a new instance of {@link T}
     */
    public final T build() {
        // A fresh object comes from the supplier on each call, so repeated builds yield separate
        // instances that have the same setters applied.
        T                result = objectSupplier.get();

        setterFunctions.stream().forEach(action -> action.accept(result));

        return result;
    }

}
