/*
 * On bundle start, registers a new UpdaterService under its class name with empty properties;
 * stopping does nothing.
 */
package com.apple.transporter.updater;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class UpdaterBundleActivator implements BundleActivator {
	
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		registerService(bundleContext);
	}
	
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
	}
	private void registerService(BundleContext bundleContext) {
		// UpdaterService is a ServiceFactory, so each bundle that gets this service receives its
		// own instance built from that bundle's context.
		bundleContext.registerService(UpdaterService.class.getName(), new UpdaterService(bundleContext), new Properties());	
	}
}
