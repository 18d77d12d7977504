package com.apple.transporter.software.common.impl;

import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.iris.api.EndpointResolver;
import com.apple.transporter.params.api.ParamCheck;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds a REST service URI from its template (the first %s takes the data-center prefix), then
 * sends it to the current data center: its host replaces the template's, and the DataCenter.port
 * and DataCenter.scheme properties, when set, replace the port and scheme, as the route planner
 * does for the JSON-RPC service.
 */
public abstract class DataCenterEndpointResolver implements EndpointResolver {

    private final String uriTemplate;
    private final String providerUriTemplate;

    protected DataCenterEndpointResolver(@Nonnull final String uriTemplate, @Nullable final String providerUriTemplate) {
        this.uriTemplate = uriTemplate;
        this.providerUriTemplate = providerUriTemplate;
    }

    @Override
    @Nonnull
    public String baseUri(@Nonnull final DataCenterProvider dataCenterProvider) {
        ParamCheck.requireNonNull(dataCenterProvider, "dataCenterProvider");
        // No prefix formats the template with nothing in its place.
        final String prefix = dataCenterProvider.getCurrentPrefix().orElse("");
        return route(String.format(uriTemplate, prefix), dataCenterProvider);
    }

    @Override
    @Nonnull
    public String providerUri(@Nonnull final DataCenterProvider dataCenterProvider, @Nonnull final String providerPublicId) {
        ParamCheck.requireNonNull(dataCenterProvider, "dataCenterProvider");
        ParamCheck.requireNonNullNonEmpty(providerPublicId, "providerPublicId");
        // Without a provider template the id is still checked but the base URI is returned.
        if (null == providerUriTemplate)
            return baseUri(dataCenterProvider);

        final String prefix = dataCenterProvider.getCurrentPrefix().orElse("");
        return route(String.format(providerUriTemplate, prefix, providerPublicId), dataCenterProvider);
    }

    /**
     * The URI unchanged when no data center is current.
     */
    @Nonnull
    public static String route(@Nonnull final String uri, @Nonnull final DataCenterProvider dataCenterProvider) {
        final Optional<String> dataCenter = dataCenterProvider.getCurrent();
        // Without a current data center neither the port nor the scheme property applies.
        if (dataCenter.isEmpty()) {
            return uri;
        }
        final URI original = URI.create(uri);
        // Integer.getInteger falls back to the template's port, -1 when it has none, also when the
        // property is not a number.
        final int port = Integer.getInteger("DataCenter.port", original.getPort());
        final String scheme = SysProps.getString("DataCenter.scheme").orElse(original.getScheme());
        try {
            return new URI(scheme, null, dataCenter.get(), port > 0 ? port : -1, original.getPath(), null, null).toString();
        } catch (URISyntaxException usx) {
            throw new IllegalStateException("Invalid data center: " + dataCenter.get(), usx);
        }
    }
}
