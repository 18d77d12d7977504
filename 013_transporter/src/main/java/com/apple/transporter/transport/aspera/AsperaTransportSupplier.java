/*
 * Supplies Aspera transports to the core. Activation records the bundle context and version, and
 * each get call builds a fresh AsperaTransport wired to whatever AsperaSupportService is
 * registered at that moment.
 */
package com.apple.transporter.transport.aspera;

import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportSupplier;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.transport.api.AsperaSupportService;

import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class AsperaTransportSupplier implements TransportSupplier {

    /**
     * Held in an AtomicReference so getVersion on any thread sees the value stored by activate;
     * null before activation.
     */
    private final AtomicReference<Version> versionRef = new AtomicReference<>();
    private BundleContext bundleCtx;

    @Activate
    void activate(BundleContext context) {
        bundleCtx = context;
        versionRef.set(bundleCtx.getBundle().getVersion());
    }

    @Deactivate
    void deactivate() {
        bundleCtx = null;
    }

    public TransportInterface get() {
        // Looked up on each call. If no AsperaSupportService is registered, the reference is null,
        // and the transport then receives no support service.
        ServiceReference<AsperaSupportService> supSvcRef = bundleCtx.getServiceReference(AsperaSupportService.class);
        AsperaSupportService svc = supSvcRef != null ? bundleCtx.getService(supSvcRef) : null;
        // Each call gets its own transport instance; only the looked-up support service may be
        // shared.
        AsperaTransport transport = new AsperaTransport();
        transport.setAsperaSupportService(svc);
        return transport;
    }

    public TransportType getTransportType() {
        return TransportType.Aspera;
    }

    public Version getVersion() {
        return versionRef.get();
    }

}
