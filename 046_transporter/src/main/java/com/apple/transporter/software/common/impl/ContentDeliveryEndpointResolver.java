package com.apple.transporter.software.common.impl;

import com.apple.transporter.iris.api.EndpointResolver;

import org.osgi.service.component.annotations.Component;

/**
 * The Content Delivery REST service (builds, build delivery files, metrics and logging).
 */
@Component(name = "endpoint.resolver.content-delivery", service = EndpointResolver.class)
public class ContentDeliveryEndpointResolver extends DataCenterEndpointResolver {

    public ContentDeliveryEndpointResolver() {
        super("https://%scontent-delivery.example", "https://%scontent-delivery.example/provider/%s");
    }
}
