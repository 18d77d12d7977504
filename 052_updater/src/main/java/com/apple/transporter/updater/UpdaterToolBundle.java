package com.apple.transporter.updater;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * This module's only job is to provide the bundle itself and the name of its tool properties resource.
 */
@Component
public class UpdaterToolBundle implements ToolBundle {

    private Bundle bundle;

    @Activate
    protected void activate(BundleContext bundleContext) {
        // Keeps the bundle that owns this component; getBundle returns null until the component
        // runtime calls activate.
        this.bundle = bundleContext.getBundle();
    }

    public Bundle getBundle() {
        return bundle;
    }

    public String getPropertiesResourceName() {
        return "updater.tool.properties";
    }
}
