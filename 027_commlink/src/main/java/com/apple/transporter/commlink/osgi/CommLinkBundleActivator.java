package com.apple.transporter.commlink.osgi;

import com.apple.transporter.commlink.api.TransporterConnectionService;
import com.apple.transporter.commlink.impl.TransporterConnectionServiceImpl;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Comm Link Bundle Activator
 * 
 * Registers itself as a {@link ManagedService} and, once configured,
 * registers a {@link TransporterConnectionService}.
 * 
 */
public class CommLinkBundleActivator implements BundleActivator, ManagedService {

	private BundleContext bundleContext;
	private ServiceRegistration<ManagedService> registration;
	private ServiceRegistration<TransporterConnectionService> connectionServiceRegistration;
	private TransporterConnectionService connectionService;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		/* Check if a ManagedService with this pid is already registered */
		Collection<ServiceReference<ManagedService>> managedServices = bundleContext
				.getServiceReferences(ManagedService.class, null);
		if (null != managedServices) {
			for (ServiceReference<ManagedService> ref : managedServices) {
				Object pid = ref.getProperty("service.pid");
				if ("com.apple.transporter.commlink".equals(pid)) {
					/*
					 * This bundle does not need to create it's ManagedService
					 * singleton
					 */
					return;
				}
			}
		}

		// Fields are set only when this activator registers its own ManagedService. When start
		// returns early, stop finds them null and does nothing.
		this.bundleContext = bundleContext;

		// The pid property is what Configuration Admin uses to route the
		// com.apple.transporter.commlink configuration into updated(). The early return above
		// checks this same value.
		Dictionary<String, Object> configuration = new Hashtable<String, Object>();
		configuration.put("service.pid",
				"com.apple.transporter.commlink");
		registration = bundleContext.registerService(ManagedService.class,
				this, configuration);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		if (null != registration) {
			registration.unregister();
			registration = null;
		}

		if (null != connectionServiceRegistration) {
			connectionServiceRegistration.unregister();
			connectionServiceRegistration = null;
		}
		stopConnectionService();
		bundleContext = null;
	}

	/**
	 * Every update first tears down any running connection service. A null configuration, or one
	 * with no "port", therefore leaves no service running.
	 */
	@Override
	public void updated(Dictionary<String, ?> configuration)
			throws ConfigurationException {

		/* Stop the existing connectionService */
		stopConnectionService();

		/* Read the configuration and update the connectionService */
		if (null != configuration) {

			// The values are cast directly, so a port or poolSize that is not an Integer throws
			// ClassCastException.
			Integer port = (Integer) configuration
					.get("port");

			if (null != port) {

				// Without "poolSize" the pool has one thread, as -CSPoolSize defaults to.
				Integer poolSize = (Integer) configuration
						.get("poolSize");
				String authToken = (String) configuration
						.get("authToken");

				updateConnectionService(port, null != poolSize ? poolSize : 1, authToken);
			}
		}
	}

	/**
	 * The service is registered before start() is called, so consumers can see it while it is
	 * still starting.
	 */
	private void updateConnectionService(int port, int poolSize,
			String authToken) {

		/* Create the Connection Service */
		connectionService = new TransporterConnectionServiceImpl(poolSize,
				port, authToken);

		/* Register with OSGi */
		Dictionary<String, Object> serviceProperties = new Hashtable<String, Object>();
		serviceProperties.put("port", port);
		serviceProperties.put("poolSize", poolSize);
		// Without -CSAuthToken there is no token; a Hashtable takes no null value.
		if (null != authToken) {
			serviceProperties.put("authToken", authToken);
		}

		connectionServiceRegistration = bundleContext.registerService(
				TransporterConnectionService.class, connectionService,
				serviceProperties);

		/* Start the connection service */
		connectionService.start();
	}

	/**
	 * connectionServiceRegistration is unregistered here, so a new update does not leave the old
	 * service registered. The field is cleared before waiting so it never points at a
	 * service that is stopping. A failed stop is only printed and does not block reconfiguring.
	 */
	private void stopConnectionService() {
		if (null != connectionServiceRegistration) {
			connectionServiceRegistration.unregister();
			connectionServiceRegistration = null;
		}
		if (null != connectionService) {
			Future<Void> future = connectionService.stop();
			connectionService = null;
			try {
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

}
