package com.apple.transporter.transport.http.api;

import com.apple.transporter.transport.http.impl.ExecutionContext;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Takes an {@link com.apple.transporter.transport.http.impl.ExecutionContext}, and
 * provides a {@link Supplier} of the optional etag for the operation of that context.
 */
public interface RemoteEtagSupplierFunction
    extends Function<ExecutionContext, Supplier<Optional<String>>> {
}
