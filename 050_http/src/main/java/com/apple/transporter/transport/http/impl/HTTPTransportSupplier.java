/*
 * Registers the HTTP transport as an OSGi service and builds a new, fully wired
 * ObjectStoreTransport on each call to get. activate must run first: it keeps the bundle context,
 * and it records the bundle's version. get uses the bundle context to look up the web service
 * invoker and stamps the version onto the transport together with the HTTP type. The host tracker,
 * the logging tool and the uploader factory are injected references shared by every transport this
 * builds.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportSupplier;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.log.PackageProgressReporter;
import com.apple.transporter.core.webservice.WebServiceMethodInvoker;
import com.apple.transporter.log4j2.Log4J2ConfigurationTool;
import com.apple.transporter.transport.http.api.HttpUploaderFactory;

import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON, name = "http.transport.supplier")
public class HTTPTransportSupplier
    implements TransportSupplier {

    /**
     * Set from the bundle version in activate; until then getVersion returns null.
     */
    private final AtomicReference<Version> versionRef = new AtomicReference<>();

    private BundleContext bundleContext;

    @Reference
    private Log4J2ConfigurationTool log4J2ConfigurationTool;
    
    @Reference
    private TransportHostTracker hostTracker;

    @Reference
    private HttpUploaderFactory uploaderSupplier;
    
    @Activate
    void activate(BundleContext bundleContext) {

        this.bundleContext = bundleContext;

        this.versionRef.set(bundleContext.getBundle().getVersion());
    }

    WebServiceMethodInvoker webServiceMethodInvoker() {

        // Looked up from the bundle context on each call rather than injected, so each new
        // transport gets whatever invoker service is registered at that moment.
        final ServiceReference<WebServiceMethodInvoker> svcRef = this.bundleContext.getServiceReference(WebServiceMethodInvoker.class);

        return (WebServiceMethodInvoker) this.bundleContext.getService(svcRef);
    }

    @Override
    public TransportInterface get() {

        // Every transport built here shares the one injected uploader factory.
        final ObjectStoreTransport transport = new ObjectStoreTransport(uploaderSupplier);

        transport.setTransportType(getTransportType(), getVersion());
        transport.setTransportHostTracker(this.hostTracker);
        transport.setLog4J2ConfigurationTool(this.log4J2ConfigurationTool);
        transport.setWebServiceInvoker(this.webServiceMethodInvoker());
        // Each transport gets its own progress reporter.
        transport.setTransportPackageReporter(new PackageProgressReporter());

        return transport;
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.HTTP;
    }

    @Override
    public Version getVersion() {
        return this.versionRef.get();
    }
}
