/*
 * Describes a loaded bundle repository descriptor and gives default rules derived from its URL,
 * plus an ordering by version and then by resource count.
 */
package com.apple.transporter.launcher.asu;

import com.apple.transporter.launcher.osgi.Version;

import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public interface Repository extends Comparable<Repository> {

	public URL getUrl();

	public Optional<String> getEtag();

	public String getSha256();

	public Version getVersion();

	public String getLastModified();

	public List<Resource> getResources();

	default boolean isSystemRepository() {
		URL url = getUrl();
		String protocol = url.getProtocol();

		if (!protocol.equalsIgnoreCase("file")) {
			return false;
		}

		return url.getPath().toLowerCase(Locale.ROOT).endsWith( "/share/osgi-bundles/repository.xml");
	}

	default boolean needsIndexing() {
		return getUrl().getProtocol().startsWith("http");
	}

	/**
	 * Orders by version and breaks ties by resource count; if either version is null, the two
	 * compare as equal.
	 */
	default int compareTo(Repository o) {
		Version v = getVersion();
		Version ov = o.getVersion();

		if (null == v || null == ov) {
			return 0;
		}

		int comparisonResult = v.compareTo(o.getVersion());
		if (comparisonResult == 0) {
			return Integer.compare(getResources().size(), o.getResources().size());

		} else {
			return comparisonResult;
		}
	}

	static Comparator<Repository> reverseComparator() {
		return new Comparator<Repository>() {
			@Override
			public int compare(Repository o1, Repository o2) {
				// Negated so that sorting puts the highest version first.
				return -1 * o1.compareTo(o2);
			}
		};

	}
}
