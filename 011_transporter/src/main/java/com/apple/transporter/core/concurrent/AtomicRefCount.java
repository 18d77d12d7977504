package com.apple.transporter.core.concurrent;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A generic, atomic reference counter for any kind of object
 *
 * @param <T>
 */
public class AtomicRefCount<T> {

    /**
     * The value is made on the transition 0 to 1 and released on 1 to 0, so after a full release
     * the next retain gets a fresh value from the supplier.
     */
    private final AtomicInteger retainCount = new AtomicInteger();
    private final Supplier<T> supplier;
    private final Function<T, Void> releaseFunction;
    private final String identifier;
    private final AtomicReference<T> value = new AtomicReference<>();

    /**
     * @param supplier Will supply the value on the first 'retain'
     * @param releaseFunction Called with the value after the last release
     * @param identifier Identifier used to identify the reference on release
     */
    public AtomicRefCount(Supplier<T> supplier, Function<T, Void> releaseFunction, String identifier) {
        this.supplier = supplier;
        this.releaseFunction = releaseFunction;
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    int getRetainCount() {
        return retainCount.get();
    }

    /**
     * Increment the counter and get the value
     *
     * @return Returns the result of the input's supplier.
     * @throws RuntimeException
     */
    public synchronized T retain() throws RuntimeException {
        // Both methods are synchronized, so the counter change and the value swap happen together;
        // the atomics alone would leave a window between them.
        int count = retainCount.incrementAndGet();
        if (count == 1) {
            value.set(supplier.get());
        }
        return value.get();
    }

    /**
     * Decrement the counter; when it reaches 0, call the release function with the value.
     * Reset the value so a new value is created if this refcount is used again.
     *
     * @throws RuntimeException - on release, if an exception is thrown it will bubble up
     */
    public synchronized void release() throws RuntimeException {
        int count = retainCount.decrementAndGet();
        if (0 == count) {
            // The value is cleared before the release function sees it, so a retain that follows
            // cannot receive the released object.
            releaseFunction.apply(value.getAndSet(null));
        } else if (count < 0) {
            // An extra release leaves the counter negative, so a later retain brings it to 0
            // rather than 1 and gets no fresh value.
            throw new IllegalStateException("Atomic Reference Overreleased: "+identifier);
        }
    }
}
