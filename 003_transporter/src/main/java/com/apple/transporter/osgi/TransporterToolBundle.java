/*
 * Declarative Services component that exposes its own bundle through ToolBundle, together with the
 * fixed properties resource name. The bundle is captured in activate, so getBundle returns null
 * before activation.
 */
package com.apple.transporter.osgi;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class TransporterToolBundle implements ToolBundle {

    private Bundle bundle;

    @Activate
    protected void activate(BundleContext bundleContext) {
        this.bundle = bundleContext.getBundle();
    }

    @Override
    public Bundle getBundle() {
        return this.bundle;
    }

    @Override
    public String getPropertiesResourceName() {
        return "itmstransporter.tool.properties";
    }
}
