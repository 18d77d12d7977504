/*
 * Registers this bundle as a tool bundle: it captures the bundle at activation and names the
 * properties resource that describes its tools.
 */
package com.apple.transporter.softwaresupport;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class SoftwareSupportToolBundle implements ToolBundle {

    private Bundle bundle;

    @Activate
    protected void activate(BundleContext bundleContext) {
        this.bundle = bundleContext.getBundle();
    }

    @Override
    public Bundle getBundle() {
        return this.bundle;
    }

    /**
     * A fixed resource name that the registry looks up inside the bundle returned above.
     */
    @Override
    public String getPropertiesResourceName() {
        return "softwaresupport.tool.properties";
    }
}
