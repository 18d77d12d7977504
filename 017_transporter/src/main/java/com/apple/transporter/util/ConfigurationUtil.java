package com.apple.transporter.util;

import com.apple.transporter.util.osgi.Version;

import org.osgi.framework.ServiceReference;

/**
 * Bundle versions are compared by their string forms.
 */
@Deprecated
public class ConfigurationUtil {

    /**
     * Given a list of serviceReferences return the reference that matched the supplied version or return a service
     * reference with the greatest version number.
     * 
     * @param serviceVersionToFind A string with the Version to find or null if the greatest version should be
     *            returned.
     * @param serviceReferences
     * @return Return the service reference that matches the serviceVersion or return the service reference with the
     *         greatest version if serviceVersion is null.
     */
    public static ServiceReference getServiceReference(String serviceVersionToFind,
            ServiceReference[] serviceReferences) {
        ServiceReference serviceReference = null;

        if (serviceReferences == null)
            throw new NullPointerException("serviceReferences parameter cannot be null");

        for (ServiceReference ref : serviceReferences) {

            // With no requested version, keep the reference whose bundle version is highest; on a
            // tie the earlier one stays.
            if (serviceVersionToFind == null) {

                if (null == serviceReference) {
                    serviceReference = ref;
                } else {
                    // find out if there is a larger version.
                    Version refVersion = new Version(ref.getBundle().getVersion().toString());
                    Version svcRefVersion = new Version(serviceReference.getBundle().getVersion().toString());
                    if (refVersion.compareTo(svcRefVersion) > 0) {
                        serviceReference = ref;
                    }
                }

            } else if (serviceVersionToFind.equals(ref.getBundle().getVersion().toString())) {
                // found it.
                serviceReference = ref;
                break;
            }

        }
        // Null when the array is empty or no version matched.
        return serviceReference;
    }
}
