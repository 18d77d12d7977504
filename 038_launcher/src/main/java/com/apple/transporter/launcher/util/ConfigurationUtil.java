package com.apple.transporter.launcher.util;

import com.apple.transporter.launcher.osgi.Version;

import org.osgi.framework.ServiceReference;

/**
 * Utility to help with inspecting the configuration.
 */
public class ConfigurationUtil {

    /**
     * Based on the given version, locate the appropriate ServiceReference.
     * <br>
     * If a version is given, only an exact match is used. Otherwise, find the most recent version.
     * @param targetVersion Target version, or null to select the newest version.
     * @param serviceReferences ServiceReferences available from the configuration.
     * @return Located service reference, newest, or null.
     */
    public static ServiceReference<?> getServiceReference(
            @SuppressWarnings("MismatchedReadAndWriteOfArray") final String targetVersion,
            @SuppressWarnings("MismatchedReadAndWriteOfArray") final ServiceReference<?>[] serviceReferences) {
        // Fails fast on a null array; an empty array simply yields null.
        if (null == serviceReferences) {
            throw new NullPointerException("serviceReferences parameter cannot be null");
        }
        ServiceReference<?> result = null;
        for (final ServiceReference<?> ref : serviceReferences) {
            // With no target version, the first reference seeds the result and is replaced only by
            // a strictly newer bundle version, so on equal versions the earliest one wins.
            if (null == targetVersion) {
                if (null == result) {
                    result = ref;
                }
                else {
                    final Version refVersion = new Version(ref.getBundle().getVersion().toString());
                    final Version svcRefVersion = new Version(result.getBundle().getVersion().toString());
                    if (refVersion.compareTo(svcRefVersion) > 0) {
                        result = ref;
                    }
                }
            }
            else {
                // An exact string match on the bundle version; the first match wins and the loop
                // stops.
                if (targetVersion.equals(ref.getBundle().getVersion().toString())) {
                    result = ref;
                    break;
                }
            }
        }
        return result;
    }
}
