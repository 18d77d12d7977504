/*
 * Picks an OSGi service reference by bundle version: the first exact string match when a version
 * is given, otherwise the reference whose bundle version is highest.
 */
package com.apple.transporter.util;

import org.osgi.framework.ServiceReference;

public class ConfigurationUtil
{
	public static ServiceReference getServiceReference(String version, ServiceReference[] serviceReferences)
	{
		if(serviceReferences == null)
		{
			throw new NullPointerException("serviceReferences parameter cannot be null");
		}

		ServiceReference serviceReference = null;

		for(ServiceReference ref : serviceReferences)
		{
			// Without a version, the first reference seeds the choice and later ones replace it
			// only when strictly higher, so ties keep the earlier one.
			if(version == null && serviceReference == null)
			{
				serviceReference = ref;
			}
			else if(version == null && ref.getBundle().getVersion().compareTo(serviceReference.getBundle().getVersion()) > 0)
			{
				serviceReference = ref;
			}
			else if(version != null && version.equals(ref.getBundle().getVersion().toString()))
			{
				serviceReference = ref;
				break;
			}
		}

		// Null for an empty array or when no bundle version matches.
		return serviceReference;
	}
}
