/*
 * Maps a logical endpoint to a URI in two steps. First the address comes from an endpoint-specific
 * system property, or the global serviceAddress property, or a built-in default. Then, if the
 * DataCenterProvider reports a current data center, the host is swapped for it.
 */
package com.apple.transporter.core.ws.impl;

import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.core.webservice.WebServiceEndpointResolver;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.Args;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class WebServiceEndpointResolverDefaultImpl implements WebServiceEndpointResolver {

    @Reference DataCenterProvider dataCenterProvider;

    /**
     * When the host already matches the current data center, ignoring case, the original URI is
     * returned unchanged.
     */
    @Override
    public URI resolve(final WebServiceEndpoint endpoint) {
        final URI uri = resolveEndpoint(endpoint);
        final Optional<String> optDataCenter = this.dataCenterProvider.getCurrent();
        if (optDataCenter.isPresent()) {
            try {
                final String dataCenter = optDataCenter.get();
                final String host = uri.getHost();
                //If the data center and host are the same, return the uri generated
                if (host.equalsIgnoreCase(dataCenter)) {
                    return uri;
                } else {
                    //Create a normalized URI
                    return new URIBuilder().setScheme(uri.getScheme())
                            .setHost(dataCenter)
                            .setPath(uri.getPath())
                            .build();
                }
            } catch (URISyntaxException usx) {
                // If the rebuilt URI is invalid, the undecorated endpoint URI is used instead.
                Logger.error("Could not generate a new URI, using default URI", usx);
                return uri;
            }
        } else {
            return uri;
        }
    }

    //Resolve the default URI for the endpoint
    private URI resolveEndpoint(final WebServiceEndpoint endpoint) {
        // Endpoint constants not listed here fail fast with IllegalStateException.
        switch (endpoint) {
            case EncodingHouse:
                return resolveEncodingHouse();
            case ITunesProducer:
                return resolveITunesProducer();
            case Software:
                return resolveSoftware();
            default:
                throw new IllegalStateException("Could not resolve an endpoint for " + endpoint.name());
        }
    }

    //Get a service address, falling back to the global 'serviceAddress' property
    private String getServiceAddress(@Nonnull final String addressKey, @Nullable final String defaultValue) {
        // Args.notNull throws IllegalArgumentException when the key is null.
        Args.notNull(addressKey, "addressKey");

        // First check the addressKey property
        final Optional<String> serviceAddress = SysProps.getString(addressKey);
        if (serviceAddress.isPresent()) {
            return serviceAddress.get();
        } else {
            // Then check the general GLOBAL override property, then the default
            final Optional<String> backupAddress = SysProps.getString("serviceAddress", defaultValue);
            return backupAddress.orElseThrow(() -> new IllegalStateException("Could not find a URL for the property: "
                    + addressKey));
        }
    }

    // Return the "Encoding House Web Service" endpoint
    private URI resolveEncodingHouse() {
        // The encodingHouseServiceAddress property replaces this default URL.
        return URI.create(this.getServiceAddress("encodingHouseServiceAddress",
                "https://delivery.example/WebObjects/MZLabelService.woa/json/MZEncodingHouseService"));
    }

    // Return the "iTP Web Service" endpoint
    private URI resolveITunesProducer() {
        // The iTPServiceAddress property replaces this default URL.
        return URI.create(this.getServiceAddress("iTPServiceAddress",
                "https://delivery.example/WebObjects/MZLabelService.woa/json/MZITunesProducerService"));
    }

    // Return the "MZ Software web service" endpoint
    private URI resolveSoftware() {
        // The softwareServiceAddress property replaces this default URL.
        return URI.create(this.getServiceAddress("softwareServiceAddress",
                "https://delivery.example/WebObjects/MZLabelService.woa/json/MZITunesSoftwareService"));
    }
}
