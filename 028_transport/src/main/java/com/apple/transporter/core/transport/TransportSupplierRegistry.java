package com.apple.transporter.core.transport;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.framework.VersionRange;

/**
 * Picks a transport implementation for a TransportType from the registered suppliers, preferring
 * the highest supplier version.
 */
public interface TransportSupplierRegistry {

    /**
     * Returns a transport that created by the {@code TransportSupplier} with the highest version.
     *
     * @param transportType the type of the underlying transport for which to return a transport.
     * @return a maybe {@link TransportInterface} value.
     */
    @Nonnull
    Optional<TransportInterface> getTransportByType(@Nonnull TransportType transportType);

    /**
     * Returns a transport that was created by the {@code TransportSupplier} presenting the highest version within the
     * specified range.
     *
     * @param transportType the type of the underlying transport for which to return a transport.
     * @return a maybe {@link TransportInterface} value.
     */
    @Nonnull
    Optional<TransportInterface> getTransportByType(@Nonnull TransportType transportType, @Nullable VersionRange range);

    /**
     * Maps each transport type name to the highest supplier version available for it, as a string.
     */
    @Nonnull
    Map<String, String> getAvailableVersionsByName();

    /**
     * Gathers the transport suppliers that can be found and registers them, so lookups by type can
     * return them.
     */
    void loadSuppliers();
}
