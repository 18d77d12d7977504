/*
 * Registers a SoftwareSupportService with the OSGi framework when the bundle starts. The
 * registered object is a ServiceFactory, so the framework asks
 * SoftwareSupportServiceImpl.getService for the object that each requesting bundle receives.
 */
package com.apple.transporter.softwaresupport;

import com.apple.jingle.leghorn.software.SoftwareSupportService;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;

/**
 * Register a SoftwareSupportService. This service is used
 * for gathering information about Mac and iOS software packages.
 *
 */
public class SoftwareSupportBundleActivator implements BundleActivator {

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        registerService(bundleContext);
    }

    /**
     * Nothing to undo here, because the framework unregisters a bundle's services when that bundle
     * stops.
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {
    }

    private void registerService(BundleContext bundleContext) {
        // getService returns a fresh instance, so each bundle gets its own setup state.
        ServiceFactory serviceFactory = new SoftwareSupportServiceImpl();
        bundleContext.registerService(SoftwareSupportService.class.getName(), serviceFactory, new Properties());
    }
}
