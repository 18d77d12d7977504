/*
 * Holds the transport suppliers found in the OSGi service registry, grouped by transport type, and
 * hands out transports from the highest-versioned matching supplier. Activation stores the bundle
 * context and publishes this instance through TransportProperties, which
 * TransportType.createTransport queries. loadSuppliers must run after activation to fill the map
 * from that context. Lookups, additions and version reports use the same map under the instance
 * lock.
 */
package com.apple.transporter.core.transport.impl;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportProperties;
import com.apple.transporter.core.transport.TransportSupplier;
import com.apple.transporter.core.transport.TransportSupplierRegistry;
import com.apple.transporter.core.transport.TransportType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON, immediate = true)
public class TransportSupplierRegistryImpl implements TransportSupplierRegistry {
    final Map<TransportType, List<TransportSupplier>> registry;
    private BundleContext bundleContext;

    public TransportSupplierRegistryImpl() {
        this.registry = new HashMap<>();
    }

    @Activate
    public void activate(BundleContext ctx) {
        this.bundleContext = ctx;
        // Hands this instance to TransportProperties, whose transportSupplierRegistry() is what
        // TransportType.createTransport uses to obtain transports.
        TransportProperties.setTransportSupplierRegistry(this);
    }

    public synchronized void addSupplier(TransportSupplier supplier) {
        if (null == supplier) {
            return;
        }
        TransportType tt = supplier.getTransportType();
        // A new list is created only when the type has none, and put is needed because
        // getOrDefault does not store that default. Suppliers equal to one already listed are
        // skipped, and null suppliers were ignored above.
        List<TransportSupplier> suppliers = registry.getOrDefault(tt, new ArrayList<>());
        if (!suppliers.contains(supplier)) {
            suppliers.add(supplier);
            registry.put(tt, suppliers);
        }
    }

    @Override
    public synchronized Optional<TransportInterface> getTransportByType(@Nonnull TransportType transportType) {
        return this.getTransportByType(transportType, null);
    }

    @Override
    public synchronized Optional<TransportInterface> getTransportByType(@Nonnull TransportType transportType, @Nullable VersionRange versionRange) {
        List<TransportSupplier> suppliers = registry.get(transportType);
        if (null != suppliers && !suppliers.isEmpty()) {
            // highest version first
            suppliers.sort((o1, o2) -> o1.getVersion().compareTo(o2.getVersion()) * -1);
            // The sort reorders the stored list in place. With no range, its head is used: of
            // versions 1.5.0, 2.1.0 and 2.0.0, the 2.1.0 supplier's get() result is returned.
            if (null == versionRange) {
                return Optional.of(suppliers.get(0).get());
            } else {
                // With a range, the first included version is the highest one in it. For example,
                // [1.0,2.0) over 2.1.0, 2.0.0 and 1.5.0 picks 1.5.0, and if no version is included
                // the result is empty.
                final Optional<TransportSupplier> optSupplier = suppliers.stream().filter(s -> versionRange.includes(s.getVersion())).findFirst();
                return optSupplier.map(TransportSupplier::get);
            }
        }
        return Optional.empty();
    }

    @Override
    public synchronized Map<String, String> getAvailableVersionsByName() {
        // Synchronized, like the other methods. An error for one type is logged and that
        // type is left out.
        Map<String, String> results = new HashMap<>();
        for (Map.Entry<TransportType, List<TransportSupplier>> entry : this.registry.entrySet()) {
            try {
                // Versions are sorted ascending, so the last element is the highest. A type with
                // 1.5.0 and 2.1.0 maps its name to "2.1.0".
                List<Version> versions = entry.getValue().stream().map(TransportSupplier::getVersion).sorted().collect(Collectors.toList());
                int listSize = versions.size();
                if (listSize > 0) {
                    results.put(entry.getKey().name(), versions.get(listSize - 1).toString());
                }
            } catch (Exception ex) {
                Logger.logUnnecessaryError("error occurred during getAvailableVersionsByName", ex);
            }
        }
        return results;
    }

    @Override
    public void loadSuppliers() {
        try {
            // A null filter asks for every registered TransportSupplier service. Calling this
            // again adds only suppliers not already present.
            Collection<ServiceReference<TransportSupplier>> supplierRefs =
                    this.bundleContext.getServiceReferences(TransportSupplier.class, null);
            for (ServiceReference<TransportSupplier> svcRef : supplierRefs) {
                TransportSupplier supplier = this.bundleContext.getService(svcRef);
                this.addSupplier(supplier);
            }
        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }
    }
}
