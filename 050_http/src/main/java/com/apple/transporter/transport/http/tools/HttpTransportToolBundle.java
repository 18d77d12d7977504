/*
 * An OSGi declarative-services component that captures its own bundle when activated and exposes
 * it, together with a fixed properties resource name, through the ToolBundle interface.
 */
package com.apple.transporter.transport.http.tools;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * 
 * OSGi wired bundle for the HTTP transport tool.
 *
 */
@Component
public class HttpTransportToolBundle implements ToolBundle
{
    /**
     * Stays null until activate runs, then holds the bundle taken from the component's context.
     */
    private Bundle bundle;

    @Activate
    protected void activate(final BundleContext bundleContext)
    {
        this.bundle = bundleContext.getBundle();
    }

    /**
     * Returns null if called before the component has been activated.
     */
    public Bundle getBundle()
    {
        return this.bundle;
    }

    public String getPropertiesResourceName()
    {
        return "tool.properties";
    }
}
