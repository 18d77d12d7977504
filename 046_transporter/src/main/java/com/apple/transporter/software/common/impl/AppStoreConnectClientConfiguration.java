/*
 * Builds and configures the three HTTP API clients that the upload code shares: one returned by
 * getAppstoreConnectApiClient, one for content delivery, and one for the session endpoints. The
 * OSGi runtime injects the referenced services. configure must then run before the clients are
 * used, because it sets every base URI, request interceptor and read timeout. When neither the API
 * key option nor the JSON web token option is set, configure also resolves a provider public id,
 * either from the supplier or by querying the session client. It then rescopes two base URIs and
 * the header interceptors to that provider. Callers always receive the same client instances, so
 * later changes made by configure apply to clients they already hold.
 */
package com.apple.transporter.software.common.impl;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.auth.HttpHeaderAuthenticatorFactory;
import com.apple.transporter.core.auth.ProviderInformationSupplier;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.iris.api.EndpointResolver;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.olympus.api.ActorsApi;
import com.apple.transporter.iris.olympus.model.ActorsResponse;
import com.apple.transporter.iris.olympus.model.ActorsResponseIncludedInner;
import com.apple.transporter.iris.olympus.model.Provider;
import com.apple.transporter.iris.olympus.model.ProviderAttributes;
import com.apple.transporter.software.common.AppStoreConnectEndpoint;
import com.apple.transporter.software.common.ClientConfigurationException;

import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(name = "software.asc-client-configuration", service = AppStoreConnectClientConfiguration.class)
public class AppStoreConnectClientConfiguration {

    /**
     * Created once with the component and never replaced. configure only mutates it, so references
     * handed out earlier stay current.
     */
    private final ApiClient appstoreConnectApiClient = new ApiClient();

    private final ApiClient contentDeliveryApiClient = new ApiClient();

    private final ApiClient sessionApiClient = new ApiClient();

    @Reference
    private DataCenterProvider dataCenterProvider;

    @Reference
    private CorrelationKey correlationKey;

    @Reference(target = "(component.name=endpoint.resolver.content-delivery)")
    private EndpointResolver contentDeliveryEndpointResolver;

    @Reference(target = "(component.name=endpoint.resolver.olympus)")
    private EndpointResolver olympusEndpointResolver;

    @Reference
    private ProviderInformationSupplier providerInformationSupplier;

    @Reference(target = "(component.name=default.http.header.authentication.factory)")
    private HttpHeaderAuthenticatorFactory httpHeaderAuthenticatorFactory;

    /**
     * Null until configure resolves it. Once set, findProvider returns it without another lookup,
     * and the provider interceptor sends it in the x-connect-team-id header.
     */
    private String providerPublicId;

    /**
     * @return The client for the App Store Connect API
     */
    @Nonnull
    public ApiClient getAppstoreConnectApiClient() {
        return this.appstoreConnectApiClient;
    }

    /**
     * @return The client for the Content Delivery API
     */
    @Nonnull
    public ApiClient getContentDeliveryApiClient() {
        return this.contentDeliveryApiClient;
    }

    /**
     * @return The client for the session (Olympus) API
     */
    @Nonnull
    public ApiClient getSessionApiClient() {
        return this.sessionApiClient;
    }

    @Nonnull
    public CorrelationKey getCorrelationKey() {
        return this.correlationKey;
    }

    /**
     * Configures this service.
     *
     * @throws ClientConfigurationException if the provider public id could not be resolved
     */
    public void configure() throws ClientConfigurationException {
        // Base URIs are set first because findProvider, called later in this method, sends its
        // request through the session client and needs that URI.
        this.appstoreConnectApiClient.updateBaseUri(AppStoreConnectEndpoint.AppStoreConnect.baseUri(this.dataCenterProvider));
        this.contentDeliveryApiClient.updateBaseUri(this.contentDeliveryEndpointResolver.baseUri(this.dataCenterProvider));
        this.sessionApiClient.updateBaseUri(this.olympusEndpointResolver.baseUri(this.dataCenterProvider));

        // Each interceptor below sets the correlation key, the audience header and the User-Agent,
        // then hands the builder to the authentication interceptor. The two variants differ only
        // in the audience value.
        final Consumer<HttpRequest.Builder> requestInterceptor = this.httpHeaderAuthenticatorFactory.javaHttpRequestInterceptor();
        // The http.agent system property, when set, replaces the default User-Agent string.
        final String userAgent = System.getProperty("http.agent", "iTMSTransporter/AppStoreConnectUploader/Java");
        final Consumer<HttpRequest.Builder> contentDeliveryIrisClientRequestInterceptor = builder -> {
            this.correlationKey.setOnRequest(builder);
            builder.setHeader("x-iris-client-audience", "contentDelivery");
            builder.setHeader("User-Agent", userAgent);
            requestInterceptor.accept(builder);
        };

        this.appstoreConnectApiClient.setRequestInterceptor(contentDeliveryIrisClientRequestInterceptor);
        this.sessionApiClient.setRequestInterceptor(contentDeliveryIrisClientRequestInterceptor);
        
        final Consumer<HttpRequest.Builder> itmsTransporterClientRequestInterceptor = builder -> {
            this.correlationKey.setOnRequest(builder);
            builder.setHeader("x-iris-client-audience", "itmsTransporter");
            builder.setHeader("User-Agent", userAgent);
            requestInterceptor.accept(builder);
        };

        // The content delivery client alone gets the itmsTransporter audience. The provider branch
        // below changes only its base URI, not this interceptor.
        this.contentDeliveryApiClient.setRequestInterceptor(itmsTransporterClientRequestInterceptor);
        
        // Every client waits up to 15 minutes for a response before a read times out.
        Stream.of(this.appstoreConnectApiClient, this.contentDeliveryApiClient, this.sessionApiClient).forEach(
                apiClient -> apiClient.setReadTimeout(Duration.ofMinutes(15L)));

        // Without an API key or JSON web token, requests are scoped to a content provider.
        if (!OptionName.APIKey.getPropertyValue().isPresent() && !OptionName.JSONWebToken.getPropertyValue().isPresent()) {

            this.providerInformationSupplier.getPublicId().ifPresent(id -> this.providerPublicId = id);
            // A lookup happens only when the supplier gave no public id. If findProvider throws,
            // the exception leaves configure, and the clients keep the unscoped interceptors and
            // base URIs set above.
            if (null == this.providerPublicId) {

                this.providerPublicId = this.findProvider();
            }

            // Replaces the earlier interceptor on the store and session clients, adding the
            // CONTENT_PROVIDER team type and the resolved id. providerPublicId is read from the
            // field each time a request is built, not captured here.
            final Consumer<HttpRequest.Builder> contentDeliveryProviderIrisClientRequestInterceptor = builder -> {
                this.correlationKey.setOnRequest(builder);
                builder.setHeader("x-iris-client-audience", "contentDelivery");
                builder.setHeader("User-Agent", userAgent);
                builder.setHeader("x-connect-team-type", "CONTENT_PROVIDER");
                builder.setHeader("x-connect-team-id", this.providerPublicId);
                requestInterceptor.accept(builder);
            };
            this.appstoreConnectApiClient.setRequestInterceptor(contentDeliveryProviderIrisClientRequestInterceptor);
            this.sessionApiClient.setRequestInterceptor(contentDeliveryProviderIrisClientRequestInterceptor);
            this.appstoreConnectApiClient.updateBaseUri(AppStoreConnectEndpoint.AppStoreConnect.providerUri(this.dataCenterProvider, this.providerPublicId));

            this.contentDeliveryApiClient.updateBaseUri(this.contentDeliveryEndpointResolver.providerUri(this.dataCenterProvider, this.providerPublicId));
        }
    }

    /**
     * Finds a provider.
     *
     * @throws ClientConfigurationException if there is no provider
     */
    @Nonnull
    private String findProvider() throws ClientConfigurationException {

        // A resolved id is reused instead of querying the server again.
        if (null != this.providerPublicId) {
            return this.providerPublicId;
        }

        Logger.info("Looking up provider information...");

        // Queries the actors collection through the session client, asking for related provider
        // records to be included. At this point the client still carries the unscoped
        // contentDelivery interceptor.
        final ActorsApi actorApi = new ActorsApi(this.sessionApiClient);
        try {
            final ActorsApi.ActorsGetCollectionApiRequest request = ActorsApi.ActorsGetCollectionApiRequest
                    .newBuilder()
                    .include(List.of("provider"))
                    .build();

            final ActorsResponse results = actorApi.actorsGetCollection(request);

            // A short name is needed to pick a provider. Without one, the method fails with a hint
            // naming the provider option, even though the request above has already been sent.
            final String shortName = this.providerInformationSupplier.getShortName()
                    .orElseThrow(() -> new ClientConfigurationException("Cannot obtain the content provider public id. " +
                            "Please specify a provider short name using the -"
                            + OptionName.ASCProvider.getPropertyKey()
                            + " option."));
            final List<ActorsResponseIncludedInner> data = results.getIncluded();
            if (null != data) {
                // Keeps only included items that are Provider instances with attributes. It takes
                // the first whose short name or developer team id equals the configured short
                // name, ignoring case; for example, a short name of teamx matches an attribute
                // value of TeamX.
                final Optional<Provider> optProvider =
                        data.stream()
                                .map(ActorsResponseIncludedInner::getActualInstance)
                                .filter(x -> x instanceof Provider)
                                .map(x -> (Provider) x)
                                .filter(provider -> {
                                    final ProviderAttributes attributes = provider.getAttributes();
                                    if (null == attributes) {
                                        return false;
                                    }
                                    return shortName.equalsIgnoreCase(attributes.getShortName()) || shortName.equalsIgnoreCase(attributes.getDeveloperTeamId());
                                })
                                .findFirst();
                if (optProvider.isPresent()) {
                    return optProvider.get().getId();
                }
            }

            // Reached when the response has no included list or no provider matched.
            throw new ClientConfigurationException("could not find a provider public id");


        } catch (final ApiException apiException) {
            // API failures are rethrown as configuration errors that carry only the exception
            // message.
            throw new ClientConfigurationException("could not find a provider public id: " + apiException.getMessage());
        }
    }

}
