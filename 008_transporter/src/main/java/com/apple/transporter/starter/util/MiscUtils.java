package com.apple.transporter.starter.util;

import java.util.Comparator;

import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * Orderings the starter and the updater use to pick one resource or service among several: by
 * symbolic name, then by version, the newest first when {@code newestFirst} is true.
 */
public class MiscUtils {

	private MiscUtils() {
	}

	public static Comparator<Resource> resourceComparator(final boolean newestFirst) {
		return (r1, r2) -> {
			final int nameResult = r1.getSymbolicName().compareTo(r2.getSymbolicName());
			if (0 != nameResult) {
				return nameResult;
			}
			final int versionResult = r1.getVersion().compareTo(r2.getVersion());
			return newestFirst ? -versionResult : versionResult;
		};
	}

	public static Comparator<ServiceReference<?>> serviceReferenceComparator(final boolean newestFirst) {
		return (s1, s2) -> {
			final Bundle b1 = s1.getBundle();
			final Bundle b2 = s2.getBundle();
			final int nameResult = b1.getSymbolicName().compareTo(b2.getSymbolicName());
			if (0 != nameResult) {
				return nameResult;
			}
			final int versionResult = b1.getVersion().compareTo(b2.getVersion());
			return newestFirst ? -versionResult : versionResult;
		};
	}
}
