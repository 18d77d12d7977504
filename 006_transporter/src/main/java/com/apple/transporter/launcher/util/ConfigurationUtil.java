package com.apple.transporter.launcher.util;

import com.apple.transporter.launcher.util.osgi.Version;

import org.osgi.framework.ServiceReference;

@Deprecated
public class ConfigurationUtil {

	/**
	 * Get the appropriate ServiceReference.
	 *
	 * How the method works: 1) if preferredVersion = null, then get the service
	 * reference with the highest version bundle. 2) if preferredVersion != null,
	 * then get the service reference with the preferredVersion bundle. 3) if
	 * none of the service reference array matched the preferredVersion, a null
	 * value is returned.
	 *
	 * @param preferredVersion
	 *          the preferred bundle version
	 * @param serviceReferences
	 *          array of ServiceReference
	 * @return the ServiceReference object found as described above or null
	 * @throws NullPointerException
	 *           if the serviceReferences parameter is null
	 */
	public static ServiceReference getServiceReference(
			final String preferredVersion,
			final ServiceReference[] serviceReferences ) {
		// Fails fast even when the array would otherwise be iterated; an empty array returns null.
		if ( serviceReferences == null ) {
			throw new NullPointerException(
					"serviceReferences parameter cannot be null" );
		}

		ServiceReference serviceReference = null;
		/*
		 * ServiceReferences are not assumed to be in any sorted order. Bundle
		 * versions are compared as Version objects, not as Strings.
		 */
		for ( final ServiceReference ref : serviceReferences ) {
			if ( preferredVersion == null ) {
				// Version comparison according to OSGi specs.
				if ( null == serviceReference ) {
					// The first reference seeds the search, so a single-element array returns it
					// without parsing any version.
					serviceReference = ref;
				}
				else {
					final Version refVersion = new Version(
								ref.getBundle().getVersion().toString() );

					final Version svcRefVersion = new Version(
									serviceReference.getBundle().getVersion().toString() );

					// Only a strictly higher version replaces the current pick, so among equal
					// versions the earliest in the array wins.
					if ( refVersion.compareTo( svcRefVersion ) > 0 ) {
						serviceReference = ref;
					}
				}
			}
			else {
				// An exact string match is required here, so "1.0" does not match a bundle
				// reporting "1.0.0".
				if ( preferredVersion.equals(
						ref.getBundle().getVersion().toString() ) ) {
					serviceReference = ref;
					break;
				}
			}
		}

		return serviceReference;
	}

}
