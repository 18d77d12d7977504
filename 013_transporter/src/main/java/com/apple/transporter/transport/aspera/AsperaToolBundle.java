/*
 * Registers its own bundle as a ToolBundle so the tool registry can expose that bundle's headers
 * and resources to consumers.
 */
package com.apple.transporter.transport.aspera;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class AsperaToolBundle implements ToolBundle {

    /**
     * Null until activate runs; then the bundle that contains this component.
     */
    private Bundle bundle;
    
    @Activate
    protected void activate(BundleContext bundleContext) {
        bundle = bundleContext.getBundle();
    }
    
    @Override
    public Bundle getBundle() {
        return bundle;
    }

    public String getPropertiesResourceName() {
        return "aspera-transport.tool.properties";
    }

}
