package com.apple.transporter.corella.internal.impl;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.auth.HttpHeaderAuthenticatorFactory;
import com.apple.transporter.corella.internal.api.CorellaClient;
import com.apple.transporter.iris.api.EndpointResolver;
import com.apple.transporter.iris.corella.invoker.ApiClient;
import com.apple.transporter.iris.corella.invoker.Configuration;

import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Other services look this client up by this component name.
 */
@Component(name = "corella.rest.client")
public class CorellaClientImpl implements CorellaClient {

    private final ApiClient apiClient;

    /**
     * The target filter picks the content-delivery endpoint resolver from the registered
     * resolvers.
     */
    @Reference(target = "(component.name=endpoint.resolver.content-delivery)")
    private EndpointResolver contentDeliveryEndpointResolver;
    
    @Reference
    private DataCenterProvider dataCenterProvider;

    @Reference
    private CorrelationKey correlationKey;

    @Reference(name = "default.http.header.authentication.factory")
    private HttpHeaderAuthenticatorFactory httpHeaderAuthenticatorFactory;

    private boolean wasConfigured;

    /**
     * The shared default client from Configuration is used, so settings changed in configure also
     * apply to any other holder of that instance.
     */
    public CorellaClientImpl() {
        apiClient = Configuration.getDefaultApiClient();

    }

    /**
     * Configures the client once; later calls do nothing. Once this method completes the instance of the client
     * is considered ready for other services to get at it and use it.
     */
    @Override
    public synchronized void configure() {
        // Synchronized together with getApiClient so the client is configured once and never
        // handed out half set up.
        if (wasConfigured) {
            return;
        }
        // Set the base Uri from the EndpointResolverService.
        apiClient.updateBaseUri(contentDeliveryEndpointResolver.baseUri(dataCenterProvider));
        Consumer<HttpRequest.Builder> requestInterceptor = httpHeaderAuthenticatorFactory.javaHttpRequestInterceptor();

        // A set http.agent system property takes the place of the built-in user agent.
        String userAgent = System.getProperty("http.agent", "iTMSTransporter/Corella/Java");
        // We need to gain access to the builder as it is being set up by the Java HTTP client
        // but before the request is sent in order to wrap the interceptor from the authentication service
        Consumer<HttpRequest.Builder> wrappingRequestInterceptor = builder -> {
            // The correlation and audience headers are added before the authentication interceptor
            // runs, so it sees the complete request.
            correlationKey.setOnRequest(builder);
            builder.header("x-iris-client-audience", "contentDelivery");
            // setHeader replaces any existing User-Agent value instead of adding a second one.
            builder.setHeader("User-Agent", userAgent);
            requestInterceptor.accept(builder);
        };
        apiClient.setRequestInterceptor(wrappingRequestInterceptor);

        // Set the timeout duration for reading the response.
        apiClient.setReadTimeout(Duration.ofMinutes(15));

        // Set last so a failure part way through leaves the client unconfigured and a later call
        // tries again.
        wasConfigured = true;
    }

    /**
     * Returns the configured client instance.
     * @return An ApiClient instance that knows how to talk to the Corella REST interface.
     */
    @Override
    public @Nonnull synchronized ApiClient getApiClient() {
        // Configuring is left to the caller; this method only refuses to return an unconfigured
        // client.
        if (!wasConfigured) {
            throw new IllegalStateException("configureClient should be called prior to getApiClient");
        }
        return apiClient;
    }

}
