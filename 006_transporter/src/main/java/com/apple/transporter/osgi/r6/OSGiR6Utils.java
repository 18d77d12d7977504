/*
 * Chooses one service reference from a non-empty collection by comparing the versions of the
 * bundles that registered them. Without a requested version it keeps the highest bundle version;
 * with one, it returns the first exact string match, or null when nothing matches.
 */
package com.apple.transporter.osgi.r6;

import java.util.Collection;

import org.osgi.framework.ServiceReference;

/**
 * Class for gathering OSGi R6 utilities.
 */
public class OSGiR6Utils {

    private OSGiR6Utils() {
    }

    public static <T> ServiceReference<T> getServiceReference(String version, Collection<ServiceReference<T>> serviceReferences) {
        if (serviceReferences == null) {
            throw new NullPointerException("serviceReferences parameter cannot be null");
        }
        if (serviceReferences.isEmpty()) {
            throw new IllegalArgumentException("serviceReferences parameter cannot be empty");
        }

        ServiceReference<T> serviceReference = null;

        for (ServiceReference<T> ref : serviceReferences) {
            // Use the highest available version by default or the specified one
            if (version == null && serviceReference == null) {
                serviceReference = ref;
            } else {
                // Only reached with a non-null current choice, because the first pass sets it;
                // equal versions keep the earlier reference, so bundle versions 1.0.0, 2.1.0,
                // 1.5.0 yield 2.1.0.
                if (version == null && ref.getBundle().getVersion().compareTo(serviceReference.getBundle().getVersion()) > 0) {
                    serviceReference = ref;
                } else {
                    // The requested version must equal the bundle version's string form exactly,
                    // such as "1.5.0".
                    if (version != null && version.equals(ref.getBundle().getVersion().toString())) {
                        serviceReference = ref;
                        break;
                    }
                }
            }
        }

        return serviceReference;
    }
}
