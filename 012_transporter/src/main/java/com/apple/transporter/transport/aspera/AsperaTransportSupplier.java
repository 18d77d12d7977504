/*
 * OSGi singleton that builds a new Aspera transport on every get call and wires in the support
 * service, host tracker and a progress reporter. activate stores the bundle context and the
 * bundle's version, and the context is then used by get to look up the support service; deactivate
 * clears the context. The type and version passed to each transport come from this supplier's
 * getters.
 */
package com.apple.transporter.transport.aspera;

import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportSupplier;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.log.PackageProgressReporter;
import com.apple.transporter.transport.api.AsperaSupportService;

import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class AsperaTransportSupplier implements TransportSupplier {
	/**
	 * Holds the bundle version captured at activation; getVersion returns null before then.
	 */
	private final AtomicReference<Version> versionRef = new AtomicReference<>();

	private BundleContext bundleCtx;

	@Reference
	private TransportHostTracker hostTracker;

	@Activate
	void activate(BundleContext context) {
		this.bundleCtx = context;
		this.versionRef.set(bundleCtx.getBundle().getVersion());
	}

	@Deactivate
	void deactivate() {
		// Dropping the context means get depends on the component being active.
		bundleCtx = null;
	}

	@Override
	public TransportInterface get() {
		// Looked up on every call rather than injected; if no support service is registered, the
		// reference is null and the transport receives no support service.
		ServiceReference<AsperaSupportService> supSvcRef = bundleCtx.getServiceReference(AsperaSupportService.class);
		AsperaSupportService svc = supSvcRef != null ? bundleCtx.getService(supSvcRef) : null;
		AsperaTransport transport = new AsperaTransport();
		// Each transport is stamped with the Aspera type and this bundle's version.
		transport.setTransportType(getTransportType(), getVersion());
		transport.setAsperaSupportService(svc);
		transport.setTransportHostTracker(hostTracker);
		// A new reporter per transport, so progress state is not shared between transports.
		transport.setTransportPackageReporter(new PackageProgressReporter());
		return transport;
	}

	@Override
	public TransportType getTransportType() {
		return TransportType.Aspera;
	}

	@Override
	public Version getVersion() {
		return versionRef.get();
	}

}
