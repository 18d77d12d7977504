/*
 * Builds the download URLs for the OSGi bootstrapper jar, the framework jar and their .sha256
 * checksum files. bootstrapperJarURL picks the base: a system property override, else https on the
 * host named by DataCenter.static.content, else a fixed default. The other URL methods keep its
 * protocol, host and port and rewrite only the path.
 */
package com.apple.transporter.misc;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class with static methods that refer to OSGi bootstrap properties.
 */
public class BootstrapperProperties {
	public static String BOOTSTRAPPER_JAR_KEY = "com.apple.transporter.FrameworkLoader.osgiBootstrapperJarUrl";

	private BootstrapperProperties() {}

	public static boolean isOSGiLoggingEnabled() {
		// True only when the system property equals "true", ignoring case; absent means false.
		return Boolean.getBoolean("enableOSGiLogging");
	}

	public static URL bootstrapperJarURL() throws MalformedURLException {
		// Allow a system property to override the bootstrapper URL
		String url = System.getProperty(BOOTSTRAPPER_JAR_KEY);

		if (null == url) {
			// Try using the datacenter setting
			String dataCenter = System.getProperty("DataCenter.static.content");
			if (null != dataCenter) {
				URL dataCenterURL = new URL("https", dataCenter,
						"transporter/lib/osgibootstrapper.jar");
				return dataCenterURL;
			}

			// Default all others
			return new URL("https://downloads.example/transporter/lib/osgibootstrapper.jar");
		}
		// Use the overriding URL
		return new URL(url);
	}

	public static URL bootstrapperJarChecksumURL() throws MalformedURLException {
		URL jarURL = bootstrapperJarURL();
		// Only the path is kept, so any query or fragment is dropped; a port of -1 keeps the
		// protocol default.
		return new URL(jarURL.getProtocol(), jarURL.getHost(), jarURL.getPort(),
				jarURL.getPath() + ".sha256");
	}

	public static URL osgiFrameworkJarURL() throws MalformedURLException {
		URL jarURL = bootstrapperJarURL();
		// If an override path lacks this name, the path is unchanged and the framework URL equals
		// the bootstrapper URL.
		String path = jarURL.getPath()
				.replace("osgibootstrapper.jar", "osgi-framework.jar");

		return new URL(jarURL.getProtocol(), jarURL.getHost(), jarURL.getPort(),
				path);
	}

	public static URL osgiFrameworkJarChecksumURL() throws MalformedURLException {
		URL jarURL = osgiFrameworkJarURL();
		return new URL(jarURL.getProtocol(), jarURL.getHost(), jarURL.getPort(),

				jarURL.getPath() + ".sha256");
	}

}
