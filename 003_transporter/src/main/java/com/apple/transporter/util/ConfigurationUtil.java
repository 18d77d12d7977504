/*
 * Loads startup configuration into JVM system properties, finds configuration files and answers a
 * few questions about the install. loadPropertyDefaults copies two bundled resources into system
 * properties and then lays a defaults file over them. It gets that file from
 * getConfigurationFileStream, which may first download it and cache it in the local config home,
 * but only when refreshDefaultsFromRemote accepts the run mode held in property "m".
 * getConfigurationFileStream looks for a file in the override directory first, then in the local
 * config home, then among the packaged resources. getBaseInstallVersion keeps the install version
 * in a static field after the first lookup, which reads a resources jar or, failing that, a plist
 * file under the working directory.
 */
package com.apple.transporter.util;

import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ConfigurationUtil {
	public static final String defaultURLPrefix = "https://contentdelivery.itunes.apple.com/transporter/";
	/**
	 * Both parts are compile-time constants, so the joined value is folded at compile time and the
	 * later declaration of the file name does not leave this field incomplete.
	 */
	private static final String defaultsPropertiesURL = defaultURLPrefix
			+ ConfigurationUtil.defaultsPropertiesFileName;
	private static final String defaultsPropertiesFileName = "Defaults.properties";
	/**
	 * Cache for getBaseInstallVersion; it is null until the first call, which always leaves a
	 * non-null value here.
	 */
	private static String baseInstallVersion;

	/**
	 * Bundled resources load first and the defaults file second, so a key in the defaults file
	 * replaces the same key set from a bundled resource. A missing bundled resource throws
	 * IllegalStateException, while an IOException while reading the defaults file is ignored after
	 * closing the stream.
	 */
	public static void loadPropertyDefaults() {
		loadResourceProperties();

		InputStream propertyStream = null;
		try {
			// A null URL makes getConfigurationFileStream skip the download and use whatever copy
			// is already present.
			propertyStream = getConfigurationFileStream(
					refreshDefaultsFromRemote() ? defaultsPropertiesURL : null,
					defaultsPropertiesFileName);
			if (propertyStream == null) {
				return;
			}

			Properties props = new Properties();
			props.load(propertyStream);
			// Each key overwrites any system property of the same name that is already set.
			for (Object obj : props.keySet()) {
				String name = (String) obj;
				System.setProperty(name, props.getProperty(name));
			}
		} catch (IOException e) {
		} finally {
			if (propertyStream != null) {
				IOUtils.closeQuietly(propertyStream);
			}
		}
	}

	/**
	 * "Properties" is read before the build-version file, so a key present in both ends up with
	 * the build-version value. Any IOException is logged and turned into an IllegalStateException,
	 * so startup stops here.
	 */
	private static void loadResourceProperties() {
		try {
			loadNamedResourceProperties("Properties");
			loadNamedResourceProperties("build-version.properties");
		} catch (IOException e) {
			final String message = "An expected configuration file was not found.  Please reinstall Transporter.\n"
					+ e.getMessage();
			Logger.error(message);
			throw new IllegalStateException(message);
		}
	}

	/**
	 * try-with-resources closes the resource stream even when load fails part way, after some keys
	 * may already have been copied.
	 */
	private static void loadNamedResourceProperties(String resourceName)
			throws StreamUtil.ResourceNotFoundException, IOException {
		try (InputStream buildVersionProperties = StreamUtil
				.getResourceAsStream(TransporterGlobalValues.getMainBundle(),
						resourceName)) {
			Properties props = new Properties();
			props.load(buildVersionProperties);
			for (Map.Entry<Object, Object> entry : props.entrySet()) {
				System.setProperty((String) entry.getKey(),
						(String) entry.getValue());
			}
		}
	}

	/**
	 * Returns an open stream that the caller must close. When urlString is non-null, the
	 * downloaded bytes first replace the local copy if that location can be written; a failed
	 * download or write is only logged, and lookup goes on with any existing file. Lookup order is
	 * override copy, then local copy, then packaged resource.
	 */
	public static InputStream getConfigurationFileStream(String urlString,
			String fileName) {

		File localConfigHome = CoreFileUtil.localConfigHome();
		File localConfigFullPath = null;
		File localConfigOverrideFullPath = null;

		// With no config home, both paths stay null: nothing is saved, the file lookups are
		// skipped, and only the packaged resource is tried.
		if (localConfigHome != null) {
			localConfigFullPath = new File(localConfigHome.getAbsolutePath(),
					fileName);
			localConfigOverrideFullPath = new File(
					CoreFileUtil.localConfigHomeOverride(), fileName);
		}

		// Check if refreshing from remote, and try to refresh the local archive
		// copy
		byte[] remoteConfig;
		if (urlString != null) {
			// Try to use a remote copy, if available
			remoteConfig = fetchRemoteConfig(urlString);
			try {
				if (remoteConfig != null) {
					// Writing is allowed when the file exists and is writable, or when the
					// directory is writable so that a new file can be created.
					if (localConfigFullPath != null
							&& ((localConfigFullPath.exists() && localConfigFullPath
									.canWrite()) || localConfigHome.canWrite())) {
						Logger.debug("Saving configuration to local path: "
								+ localConfigFullPath);
						FileUtils
								.writeByteArrayToFile(localConfigFullPath,
										remoteConfig);
					} else {
						Logger.warn("Cannot save local copy of remote diagnostic configuration; local path is not writable");
					}
				}
			} catch (IOException e) {
				Logger.error("Exception writing local configuration file: "
						+ fileName, e);
			}
		}

		// If we have a local copy, return it
		if (localConfigFullPath != null && (localConfigOverrideFullPath.exists()
				|| localConfigFullPath.exists())) {
			try {
				return new FileInputStream(localConfigOverrideFullPath);
			} catch (FileNotFoundException e) {
				try {
					return new FileInputStream(localConfigFullPath);
				} catch (FileNotFoundException e1) {
					Logger.extreme("unable to find configuration file", e1);
					// and see if there's a JAR version
				}
			}
		}

		// Well, we don't have a local copy, so return the version packaged as a
		// JAR resource
		try {
			// Last resort; an IOException here becomes an IllegalStateException, so callers never
			// see a checked exception from this method.
			return StreamUtil.getResourceAsStream(
					TransporterGlobalValues.getMainBundle(), fileName);
		} catch (IOException e) {
			// The app's been damaged... bail!
			final String message = "An expected configuration file was not found.  Please reinstall Transporter.\n"
					+ e.getMessage();
			Logger.error(message);
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Returns null on any failure. A FileNotFoundException means no remote file and is logged only
	 * at debug level, while other IO errors are logged as errors.
	 */
	private static byte[] fetchRemoteConfig(String urlString) {
		byte[] remoteConfig = null;
		Logger.debug("Attempting refresh of configuration data from "
				+ urlString);
		try {
			remoteConfig = FileUtil.fetchFileAtURL(urlString);
			Logger.debug("Configuration refresh successful.");
		} catch (FileNotFoundException e) {
			Logger.debug("No remote configuration found.");
		} catch (IOException e) {
			Logger.error("Could not retrieve remote configuration details.", e);
		}
		return remoteConfig;
	}

	/**
	 * Case-insensitive match on the mode in property "m"; a missing property gives false, so no
	 * download happens.
	 */
	public static boolean refreshDefaultsFromRemote() {
		// Only refresh the defaults from remote in these modes
		String mode = System.getProperty("m");
		return (mode != null)
				&& (mode.equalsIgnoreCase("upload")

						|| mode.equalsIgnoreCase("diagnostic")

						|| mode.equalsIgnoreCase("resetSoftwareApplication")

						|| mode.equalsIgnoreCase("sleep")

				|| mode.equalsIgnoreCase("provider"));
	}

	/**
	 * With a null version, returns the reference whose bundle has the highest version, keeping the
	 * earlier one on ties. With a version, returns the first reference whose bundle version string
	 * equals it exactly. Returns null for an empty array or when nothing matches.
	 */
	public static ServiceReference<?> getServiceReference(String version,
			ServiceReference<?>[] serviceReferences) {
		if (serviceReferences == null) {
			throw new NullPointerException(
					"serviceReferences parameter cannot be null");
		}

		ServiceReference<?> serviceReference = null;

		for (ServiceReference<?> ref : serviceReferences) {
			// The first element seeds the running maximum, so the comparison below always has a
			// non-null reference.
			if (version == null && serviceReference == null) {
				serviceReference = ref;
			} else if (version == null
					&& ref.getBundle().getVersion()
							.compareTo(serviceReference.getBundle().getVersion()) > 0) {
				serviceReference = ref;
			} else if (version != null
					&& version.equals(ref.getBundle().getVersion().toString())) {
				serviceReference = ref;
				break;
			}
		}

		return serviceReference;

	}

	/**
	 * Removes only the cached copy in the config home, not the override copy. After this, a lookup
	 * without a download falls back to the override copy or the packaged resource.
	 */
	public static void deleteDefaultsPropertiesFile() {
		File localConfigHome = CoreFileUtil.localConfigHome();
		File localConfigFullPath = new File(localConfigHome.getAbsolutePath(),
				defaultsPropertiesFileName);

		if (localConfigFullPath.exists()) {
			try {
				localConfigFullPath.delete();
			} catch (SecurityException e) {
				Logger.warn("Unable to delete "
						+ localConfigFullPath.toString() + ".");
			}
		}
	}

	public static void checkConfigHomeFreeSpace() {
		try {
			long free = CoreFileUtil.localConfigHome().getFreeSpace();
			long megabyte = 1024 * 1024;
			if (free < 100 * megabyte * 10) {
				Logger.warn("Your configuration home partition has fewer than 100 megabytes free; for best results Apple recommends increasing the amount of free space.");
			}
		} catch (NoSuchMethodError e) {
			// File.getFreeSpace is only available in Java 1.6; just ignore
			// fetching free space if we're running in a 1.5 VM
		}
	}

	// Get the value of the CFBundleShortVersionString key in Info.plist.
	public static String getBaseInstallVersion() {
		// A cached "Unknown" is also returned, so a failed lookup is not retried within this JVM.
		if (baseInstallVersion != null) {
			return baseInstallVersion;
		}
		File file;
		// Set before any lookup, so if every source fails the result is "Unknown".
		baseInstallVersion = "Unknown";
		// First try the version in the resources bundle's properties,
		// otherwise fall back to Info.plist
		if (extractBaseInstallVersionFromProperties() == false) {
			// Only the first plist path that exists and is readable is parsed; the loop stops
			// there even if parsing that file fails.
			Iterator<String> itr = infoPlistPaths().iterator();
			while (itr.hasNext()) {
				String path = itr.next();
				file = new File(path);
				if (file.exists() && file.canRead()) {
					extractBaseInstallVersionFromInfoPlist(path);
					break;
				}
			}
		}
		return baseInstallVersion;
	}

	/**
	 * Returns true only after storing a non-blank, trimmed "versionNumber" value read from the
	 * "Properties" entry of a resources jar; every other outcome, including exceptions, gives
	 * false.
	 */
	private static boolean extractBaseInstallVersionFromProperties() {
		File bundleListFile = null;
		Iterator<String> itr = osgiBundlesPaths().iterator();
		while (itr.hasNext()) {
			String path = itr.next();
			bundleListFile = new File(path);
			// If no candidate is an existing directory, bundleListFile keeps the last path,
			// listFiles on it gives null, and the check below returns false.
			if (bundleListFile.exists() && bundleListFile.isDirectory()) {
				break;
			}
		}
		if (bundleListFile == null) {
			return false;
		}
		File transporterResourcesList[] = bundleListFile
				.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if ((name != null)
								&& (name
										.startsWith("com.apple.transporter.resources"))
								&& (name.endsWith(".jar"))) {
							return true;
						}
						return false;
					}
				});
		if ((transporterResourcesList == null)
				|| (transporterResourcesList.length == 0)) {
			return false;
		}
		ZipFile resources = null;
		try {
			// Only the first matching jar is read; listFiles does not promise any particular
			// order.
			resources = new ZipFile(transporterResourcesList[0]);
			ZipEntry buildVersionEntry = resources
					.getEntry(buildVersionFileName());
			if (buildVersionEntry != null) {
				InputStream buildVersionIS = resources
						.getInputStream(buildVersionEntry);
				try {
					Properties buildVersion = new Properties();
					buildVersion.load(buildVersionIS);
					String buildVersionString = buildVersion
							.getProperty(versionKey());
					if (buildVersionString == null) {
						return false;
					}
					// A value made only of whitespace counts as missing, so the plist fallback
					// still runs.
					if (buildVersionString.trim().length() == 0) {
						return false;
					}
					baseInstallVersion = buildVersionString.trim();
					return true;
				} finally {
					buildVersionIS.close();
				}
			}
			return false;
		} catch (Exception e) {
			// So we couldn't get BaseInstallVersion
			Logger.debug("Unable to extract BaseInstallVersion", e);
			return false;
		} finally {
			if (resources != null) {
				try {
					resources.close();
				} catch (IOException ioe) {
					Logger.extreme("Trouble closing jar", ioe);
				}
			}
		}
	}

	/**
	 * Reads the version from a plist, using the element that follows the short-version key and
	 * falling back to the bundle-version key when that value is "1". Failures are logged at debug
	 * level and leave the earlier "Unknown" in place.
	 */
	private static void extractBaseInstallVersionFromInfoPlist(
			String infoPlistPath) {
		try {

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Turns off external entities, DTD loading and validation before parsing.
			docBuilderFactory.setFeature(
					XMLConstants.FEATURE_SECURE_PROCESSING, true);
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setAttribute(
					"http://xml.org/sax/features/validation", false);
			docBuilderFactory
					.setAttribute(
							"http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
							false);
			docBuilderFactory
					.setAttribute(
							"http://apache.org/xml/features/nonvalidating/load-external-dtd",
							false);

			docBuilderFactory.setValidating(false);

			DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();

			Document doc = builder.parse(new InputSource(infoPlistPath));

			XPathFactory factory = XPathFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			XPath xpath = factory.newXPath();

			XPathExpression expr = xpath
					.compile("/plist/dict/key[.='CFBundleShortVersionString']/following-sibling::*[1]");
			// The string value of an empty node set is an empty string, so a missing key stores ""
			// rather than null.
			baseInstallVersion = (String) expr.evaluate(doc);
			if (baseInstallVersion == null
					|| baseInstallVersion.equals("1")) {
				expr = xpath
						.compile("/plist/dict/key[.='CFBundleVersion']/following-sibling::*[1]");
				baseInstallVersion = (String) expr.evaluate(doc);
			}
		} catch (Exception e) {
			Logger.debug("Unable to extract BaseInstallVersion", e);
			// So we couldn't get BaseInstallVersion, big whoop
		}
	}

	/**
	 * The working directory serves as the install root, so the lookups below depend on where the
	 * process was started.
	 */
	private static String installationRoot() {
		String dirname = System.getProperty("user.dir");
		return dirname;
	}

	/**
	 * Two plist locations relative to the install root, tried in this order.
	 */
	private static List<String> infoPlistPaths() {
		return Arrays.asList(installationRoot() + File.separatorChar
				+ "Info.plist", installationRoot() + File.separatorChar
				+ "Contents" + File.separatorChar + "Info.plist");
	}

	/**
	 * Two bundle-directory locations relative to the install root, tried in this order.
	 */
	private static List<String> osgiBundlesPaths() {
		return Arrays.asList(installationRoot() + File.separatorChar + "share"
				+ File.separatorChar + "OSGi-Bundles", installationRoot()
				+ File.separatorChar + File.separatorChar + "Contents"
				+ File.separatorChar + "OSGi-Bundles");
	}

	private static String buildVersionFileName() {
		return "Properties";
	}

	private static String versionKey() {
		return "versionNumber";
	}
}
