/*
 * Supplies base and provider URIs for App Store Connect by formatting the enum's templates with
 * the current data center prefix and passing the formatted string to the data center resolver.
 * providerUri checks the public id first, then fills the provider template's two placeholders,
 * prefix first and id second.
 */
package com.apple.transporter.software.common;

import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.iris.api.EndpointResolver;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.software.common.impl.DataCenterEndpointResolver;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds App Store Connect URIs by putting the data center prefix in front of the host name; the
 * current data center, when there is one, then takes the place of the host.
 */
public enum AppStoreConnectEndpoint implements EndpointResolver {
	AppStoreConnect("https://%sapi.appstoreconnect.apple.com", "https://%sappstoreconnect.apple.com/iris/provider/%s");
	
	private final String uriTemplate;
	private final String providerUriTemplate;
	
	AppStoreConnectEndpoint(@Nonnull final String uriTemplate, @Nullable final String providerUriTemplate) {
		this.uriTemplate = uriTemplate;
		this.providerUriTemplate = providerUriTemplate;
	}
	
	@Override
	@Nonnull
	public String baseUri(@Nonnull final DataCenterProvider dataCenterProvider) {
		ParamCheck.requireNonNull(dataCenterProvider, "dataCenterProvider");
		final String prefix = dataCenterProvider.getCurrentPrefix().orElse("");
		return DataCenterEndpointResolver.route(String.format(uriTemplate, prefix), dataCenterProvider);
	}
	
	@Override
	@Nonnull
	public String providerUri(@Nonnull final DataCenterProvider dataCenterProvider, @Nonnull final String providerPublicId) {
		ParamCheck.requireNonNull(dataCenterProvider, "dataCenterProvider");
		ParamCheck.requireNonNullNonEmpty(providerPublicId, "providerPublicId");
		// A constant without a provider template falls back to the plain base URI and ignores the
		// provider id.
		if (null == providerUriTemplate)
			return baseUri(dataCenterProvider);

    	final String prefix = dataCenterProvider.getCurrentPrefix().orElse("");
		return DataCenterEndpointResolver.route(String.format(providerUriTemplate, prefix, providerPublicId), dataCenterProvider);
	}
	
}
