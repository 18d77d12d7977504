/*
 * On start, stores the bundle's version in a static field of AsperaSupportServiceImpl, then
 * registers that class under the AsperaSupportService name; stop does nothing, leaving
 * unregistration to the framework.
 */
package com.apple.transporter.asperasupport;

import com.apple.transporter.transport.service.AsperaSupportService;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * Aspera Support
 *
 */
public class AsperaSupportBundleActivator implements BundleActivator {

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bundleContext) throws Exception {
        Version version = bundleContext.getBundle().getVersion();
        // Set before registering, so the version is already filled when any consumer gets the
        // service.
        AsperaSupportServiceImpl.version = version.toString();
        registerService(bundleContext);
    }

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bundleContext) throws Exception {
    }

    /**
     * Registers the Aspera support service
     *
     * @param bundleContext
     */
    private void registerService(BundleContext bundleContext) {
        // Because the registered object is a ServiceFactory, each consuming bundle receives its
        // own instance from getService.
        bundleContext.registerService(
                AsperaSupportService.class.getName(), new AsperaSupportServiceImpl(), new Properties());
    }
}
