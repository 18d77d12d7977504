package com.apple.transporter.iris.api;

import com.apple.transporter.core.api.DataCenterProvider;

import javax.annotation.Nonnull;

/**
 * Gives the base URI of a REST service for the current data center, and the URI scoped to one
 * content provider.
 */
public interface EndpointResolver {

    @Nonnull
    String baseUri(@Nonnull DataCenterProvider dataCenterProvider);

    /**
     * The returned URI is narrowed to the one provider that has this public id.
     */
    @Nonnull
    String providerUri(@Nonnull DataCenterProvider dataCenterProvider, @Nonnull String providerPublicId);
}
