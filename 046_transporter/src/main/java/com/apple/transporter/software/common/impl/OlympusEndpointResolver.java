package com.apple.transporter.software.common.impl;

import com.apple.transporter.iris.api.EndpointResolver;

import org.osgi.service.component.annotations.Component;

/**
 * The session (Olympus) REST service (actors and their providers); it has no provider form.
 */
@Component(name = "endpoint.resolver.olympus", service = EndpointResolver.class)
public class OlympusEndpointResolver extends DataCenterEndpointResolver {

    public OlympusEndpointResolver() {
        // No provider template, so providerUri returns the same URI as baseUri.
        super("https://%solympus.example", null);
    }
}
