/*
 * A singleton Declarative Services component that builds a new base Talveno transport on each
 * get() call. activate records the bundle's version once. get() sets that version and the Talveno
 * type on each transport, along with the injected host tracker, a new progress reporter and a
 * one-space password. It differs from the TCP supplier only in the class it creates and the type
 * it reports. Before activation, getVersion() yields null.
 */
package com.apple.transporter.transport.talveno;

import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportSupplier;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.log.PackageProgressReporter;

import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * Supplier for the Talveno Transport type
 */
@Component(scope = ServiceScope.SINGLETON)
public class TalvenoTransportSupplier implements TransportSupplier {

  /**
   * An AtomicReference, so the version written in activate is visible to get() calls on other
   * threads.
   */
  private final AtomicReference<Version> versionRef = new AtomicReference<>();

  @Reference
  private TransportHostTracker hostTracker;


  @Activate
  void activate(BundleContext bundleContext) {
    versionRef.set(bundleContext.getBundle().getVersion());
  }

  public TransportInterface get() {
    // Uses the base TalvenoTransport, not the TCP subclass, so stream count and mode come from
    // the base class.
    TalvenoTransport transportInterface = new TalvenoTransport();

    transportInterface.setTransportType(getTransportType(), getVersion());
    transportInterface.setTransportHostTracker(hostTracker);
    transportInterface.setTransportPackageReporter(new PackageProgressReporter());
    transportInterface.setPassword(" ");
    return transportInterface;
  }

  public TransportType getTransportType() {
    // This reports the type that get() stamps onto each transport, so the two always agree.
    return TransportType.Talveno;
  }

  public Version getVersion() {
    return this.versionRef.get();
  }
}
