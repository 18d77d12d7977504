/*
 * An OSGi component exposes, as a ToolBundle, the bundle that contains it together with the name
 * of its properties resource.
 */
package com.apple.transporter.aspera.linux64;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class AsperaLinux64ToolBundle implements ToolBundle {

    private Bundle bundle;
    
    @Activate
    protected void activate(BundleContext bundleContext) {
        // Set only on activation, so getBundle returns null before the framework activates this
        // component.
        bundle = bundleContext.getBundle();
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
