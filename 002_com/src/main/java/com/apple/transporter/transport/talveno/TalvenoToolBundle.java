/*
 * An OSGi component that, through ToolBundle, exposes the bundle it was activated in and the name
 * of the Talveno tool properties resource.
 */
package com.apple.transporter.transport.talveno;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class TalvenoToolBundle implements ToolBundle {

    private Bundle bundle;

    @Activate
    protected void activate(BundleContext context) {
        this.bundle = context.getBundle();
    }

    /**
     * This returns null until activate has stored the bundle.
     */
    public Bundle getBundle() {
        return this.bundle;
    }

    public String getPropertiesResourceName() {
        return "talveno-transport.tool.properties";
    }
}
