/*
 * Publishes this bundle as an OSGi ToolBundle component and reports the fixed properties resource
 * name for it.
 */
package com.apple.transporter.aspera.macos.arm64;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class AsperaMacArm64ToolBundle implements ToolBundle {

    private Bundle bundle;

    @Activate
    protected void activate(BundleContext bundleContext) {
        // The bundle is only set on activation, so getBundle returns null if called before the
        // component is activated.
        this.bundle = bundleContext.getBundle();
    }

    @Override
    public Bundle getBundle() { return this.bundle; }

    @Override
    public String getPropertiesResourceName() {
        return "tool.properties";
    }

}
