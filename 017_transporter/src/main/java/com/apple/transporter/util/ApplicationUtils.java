package com.apple.transporter.util;

import com.apple.transporter.util.osgi.Version;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ApplicationUtils {
	/**
	 * The {@link ApplicationUtils} class can't be instantiated.
	 */
	private ApplicationUtils() {
	}

	/**
	 * Null until the first call; after that it holds the cached version, including the 0.0.0
	 * fallback.
	 */
	private static AtomicReference<Version> BASE_INSTALL_VERSION;

	/**
	 * Reads versionNumber from the Properties entry of the first share/OSGi-Bundles resources jar
	 * under user.dir. Any failure yields 0.0.0, and the result is cached for the life of the
	 * process.
	 */
	public static synchronized Version baseInstallVersion() {
		if (null != BASE_INSTALL_VERSION) {
			return BASE_INSTALL_VERSION.get();
		}

		Version installVersion = new Version(0, 0, 0);
		try {
			String path = System.getProperty("user.dir");

			File userDir = new File(path);
			if (userDir.isDirectory()) {
				File bundlesDirectory = new File(new File(userDir, "share"), "OSGi-Bundles");
				if (bundlesDirectory.isDirectory()) {
					// listFiles order isn't defined, so with several matching jars the one used
					// isn't fixed.
					File[] files = bundlesDirectory.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.getName().startsWith("com.apple.transporter.resources-");
						}
					});

					if (files.length > 0) {
						JarFile jar = null;
						try {
							jar = new JarFile(files[0]);
							ZipEntry entry = jar.getEntry("Properties");

							Properties props = new Properties();
							props.load(jar.getInputStream(entry));

							Version v = Version.parseVersion(props.getProperty("versionNumber"));
							installVersion = v;
						} catch (Exception e) {
						} finally {
							if (null != jar) {
								try {
									jar.close();
								} catch (IOException e) {
									/* allow this to fall on the floor */ }
							}
						}
					}
				}
			}
		} finally {
			// Set in finally so even an unexpected failure caches a version and later calls don't
			// search again.
			BASE_INSTALL_VERSION = new AtomicReference<Version>(installVersion);
		}
		return BASE_INSTALL_VERSION.get();
	}

	/**
	 * Verify that the iTMSTransporter version works with the current Java runtime
	 * version.
	 * 
	 * <p>
	 * On versions of iTMSTransporter prior to 1.9.7, iTMSTransporter wouldn't work
	 * with JDK 9 or 10. On versions of iTMSTransporter prior to 1.13.0,
	 * iTMSTransporter wouldn't work with JDK 11 or higher.
	 * </p>
	 * 
	 * @throws UnsupportedOperationException if the current version of iTMSTransporter
	 *                                       doesn't work with the current Java
	 *                                       runtime version.
	 */
	public static void checkJavaRuntimeCompatibility() throws UnsupportedOperationException {
		String javaVersion = System.getProperty("java.version");
		String errorMessage = String.format(
				"The installed version of Java (%s) is not compatible with the installed version of iTMSTransporter.  "
						+ "Please download and install the latest version of iTMSTransporter.",
				javaVersion);

		// Lookup the installed iTMSTransporter version.
		Version installedVersion = ApplicationUtils.baseInstallVersion();

		// iTMSTransporter 1.13.0 and later versions work with JDK 11 or higher.
		int javaMajorVersion = RuntimeUtils.getJavaMajorVersion();
		// A 0.0.0 fallback version is older than both thresholds, so any Java 9 or later is
		// rejected when no version was found.
		if (javaMajorVersion >= 11) {
			Version jdk11_CompatibleVersion = new Version(1, 13, 0);
			if (installedVersion.compareTo(jdk11_CompatibleVersion) < 0) {
				throw new UnsupportedOperationException(errorMessage);
			}
		}

		// iTMSTransporter 1.9.7 and later versions work with JDK 9 and JDK 10.
		if (javaMajorVersion > 8 && javaMajorVersion < 11) {
			Version jdk9_and_10_CompatibleVersion = new Version(1, 9, 7);
			if (installedVersion.compareTo(jdk9_and_10_CompatibleVersion) < 0) {
				throw new UnsupportedOperationException(errorMessage);
			}
		}
	}
}
