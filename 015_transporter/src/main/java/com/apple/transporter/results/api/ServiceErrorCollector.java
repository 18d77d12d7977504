/*
 * Accumulates service errors; hasServiceErrors is true once getServiceErrors returns a non-empty
 * list.
 */
package com.apple.transporter.results.api;

import java.util.List;

import javax.annotation.Nonnull;

/** Tracks all errors */
public interface ServiceErrorCollector {
    void addServiceError(@Nonnull ServiceError error);
    @Nonnull List<ServiceError> getServiceErrors();
    default boolean hasServiceErrors() {
        return ! getServiceErrors().isEmpty ();
    }
}
