/*
 * Starts and stops a connection service by writing its configuration, under the PID
 * com.apple.transporter.commlink, through the OSGi ConfigurationAdmin service. launch builds the
 * port, pool size and optional auth token from system properties and pushes them; halt pushes an
 * empty property set instead. Both go through one helper that looks up, uses and releases
 * ConfigurationAdmin on each call.
 */
package com.apple.transporter.osgi;

import com.apple.transporter.commlink.api.ConnectionServiceLauncher;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class TransporterConnectionServiceLauncher implements ConnectionServiceLauncher {

	private final BundleContext bundleContext;

	public TransporterConnectionServiceLauncher(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	@Override
	public void launch() {
		String port = System.getProperty("CSPort");
		// Without CSPort nothing is written, so the current configuration stays as it is.
		if (null == port) return;

		Dictionary<String, Object> properties = new Hashtable<>();
		// A non-numeric CSPort or CSPoolSize makes parseInt throw NumberFormatException out of
		// launch.
		properties.put("port", Integer.parseInt(port));

		String poolSize = System.getProperty("CSPoolSize", "1");
		properties.put("poolSize", Integer.parseInt(poolSize));

		String authToken = System.getProperty("CSAuthToken");
		if (null != authToken) {
			properties.put("authToken", authToken);
		}

		updateConfigurationProperties(properties);
	}

	@Override
	public void halt() {
		Dictionary<String, Object> properties = new Hashtable<>();
		updateConfigurationProperties(properties);
	}

	private void updateConfigurationProperties(Dictionary<String, Object> properties) {
		ServiceReference<ConfigurationAdmin> serviceReference = bundleContext.getServiceReference(ConfigurationAdmin.class);
		try {
			ConfigurationAdmin admin = bundleContext.getService(serviceReference);
	        Configuration configuration = admin.getConfiguration("com.apple.transporter.commlink", null);
			configuration.update(properties);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs even when update fails, so the service reference is always released.
			bundleContext.ungetService(serviceReference);
		}
	}
}
