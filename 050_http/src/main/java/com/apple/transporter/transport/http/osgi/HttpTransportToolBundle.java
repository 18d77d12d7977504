/*
 * Declares an OSGi component that records its bundle on activation and gives the tool registry its
 * bundle and the name of its properties resource.
 */
package com.apple.transporter.transport.http.osgi;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class HttpTransportToolBundle implements ToolBundle {

    private Bundle bundle;

    @Activate
    protected void activate(BundleContext bundleContext) {
        // Until activation runs, getBundle returns null.
        bundle = bundleContext.getBundle();
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getPropertiesResourceName() {
        return "http-transport.tool.properties";
    }
}
