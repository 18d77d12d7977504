/*
 * On bundle start, builds and activates a TransporterStarter, then publishes it as a Startable
 * service carrying a name property; stop does nothing.
 */
package com.apple.transporter.starter;

import com.apple.transporter.launcher.api.Startable;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(final BundleContext context) {
		final TransporterStarter starter = new TransporterStarter();
		// Activation happens before registration, so the service is published already activated.
		starter.activate(context);
		final Hashtable<String, Object> props = new Hashtable<>();
		props.put("name", "com.apple.transporter.starter");
		context.registerService(Startable.class.getName(), starter, props);
	}

	public void stop(BundleContext context) {
	}
}
