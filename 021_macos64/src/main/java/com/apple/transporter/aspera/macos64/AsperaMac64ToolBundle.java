/*
 * Declares an OSGi component that records the bundle it is activated in and reports that bundle,
 * plus a fixed properties resource name, through the ToolBundle interface.
 */
package com.apple.transporter.aspera.macos64;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class AsperaMac64ToolBundle implements ToolBundle  {
    
    /**
     * Stays null until activate runs, so getBundle returns null if called before activation.
     */
    private Bundle bundle;

    @Activate
    protected void activate(BundleContext context) {
        this.bundle = context.getBundle();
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
