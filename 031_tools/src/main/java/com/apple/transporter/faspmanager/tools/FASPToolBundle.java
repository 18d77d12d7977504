/*
 * Publishes an OSGi declarative-services component that hands ToolBundle consumers the bundle it
 * was activated in, plus a fixed properties resource name.
 */
package com.apple.transporter.faspmanager.tools;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class FASPToolBundle implements ToolBundle {

    /**
     * Null until activate runs, so getBundle returns null if called before activation.
     */
    private Bundle bundle;

    @Activate
    protected void activate(BundleContext bundleContext) {
        this.bundle = bundleContext.getBundle();
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getPropertiesResourceName() {
        return "tool.properties";
    }
}
