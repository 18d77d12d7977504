/*
 * OSGi declarative-services component that offers its own bundle as a ToolBundle and names a fixed
 * properties resource, tool.properties.
 */
package com.apple.transporter.aspera.windows32;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class AsperaWindows32ToolBundle implements ToolBundle {

    private Bundle bundle;

    @Activate
    protected void activate(BundleContext bundleContext) {
        // The field is set only here, so getBundle returns null until the component is activated.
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
