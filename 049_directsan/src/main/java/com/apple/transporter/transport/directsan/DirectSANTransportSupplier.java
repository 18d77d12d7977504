/*
 * An OSGi singleton component that builds a new DirectSANMoveTransport on each get() call. Each
 * instance is stamped with the DirectSANMove type and the bundle version captured at activation.
 */
package com.apple.transporter.transport.directsan;

import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportSupplier;
import com.apple.transporter.core.transport.TransportType;

import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class DirectSANTransportSupplier implements TransportSupplier {
	/**
	 * Filled in by activate; until then getVersion returns null, and so do transports created
	 * before activation.
	 */
	private final AtomicReference<Version> versionRef = new AtomicReference<>();

	@Activate
	void activate(final BundleContext context) {
		this.versionRef.set(context.getBundle().getVersion());
	}

	@Override
	public TransportInterface get() {
		// A fresh instance per call keeps per-upload state, such as the cached pod assignment,
		// from being shared.
		DirectSANMoveTransport response = new DirectSANMoveTransport();
		response.setTransportType(getTransportType(), getVersion());
		response.setPassword("");
		return response;
	}

	@Override
	public TransportType getTransportType() {
		return TransportType.DirectSANMove;
	}

	@Override
	public Version getVersion() {
		return versionRef.get();
	}
}
