package com.apple.transporter.core.api;

/**
 * Generic supplier of an execution context of type T.
 */
public interface ExecutionContextSupplier<T> {

    T getExecutionContext();
}
