/*
 * Builds base and provider-specific service URIs by filling format templates held by each
 * constant. The base template takes the data center prefix, and the provider template also takes
 * the provider id.
 */
package com.apple.transporter.software;

import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.iris.api.EndpointResolver;
import com.apple.transporter.params.api.ParamCheck;

import javax.annotation.Nonnull;

public enum SoftwareEndpoint implements EndpointResolver {
	AppStoreConnect("https://%sapi.appstoreconnect.apple.com",
	                "https://%sappstoreconnect.apple.com/iris/provider/%s");

	private final String uriTemplate, providerUriTemplate;

	private SoftwareEndpoint(String uriTemplate, String providerUriTemplate) {
		this.uriTemplate = uriTemplate;
		this.providerUriTemplate = providerUriTemplate;
	}

	private SoftwareEndpoint(String uriTemplate) {
		this(uriTemplate, null);
	}

	@Nonnull
	public String baseUri(@Nonnull DataCenterProvider dataCenterProvider) {
		ParamCheck.requireNonNull(dataCenterProvider, "dataCenterProvider");
		// With no current prefix the empty string is substituted, which gives the unprefixed host.
		// A prefix is inserted directly before the host name with no separator added.
		String prefix = dataCenterProvider.getCurrentPrefix().orElse("");
		return String.format(uriTemplate, prefix);
	}

	@Nonnull
	public String providerUri(@Nonnull DataCenterProvider dataCenterProvider, @Nonnull String providerPublicId) {
		ParamCheck.requireNonNull(dataCenterProvider, "dataCenterProvider");
		ParamCheck.requireNonNullNonEmpty(providerPublicId, "providerPublicId");

		// Without a provider template the provider id is ignored and the base URI is returned,
		// though the id must still be non-empty.
		if (null == providerUriTemplate)
			return baseUri(dataCenterProvider);

		String prefix = dataCenterProvider.getCurrentPrefix().orElse("");
		return String.format(providerUriTemplate, prefix, providerPublicId);
	}
}
