/*
 * Prepares the class loader that the second bootstrap phase runs in, with setupClassLoader as the
 * entry point that must run first. It scans installed resources bundles, loads properties when
 * none were given, records the bootstrapper version and sets the HTTP user agent. It then derives
 * the run version range for the running Java edition and refreshes in-range versioned directories
 * under the local config home. From the chosen run version it picks a framework flavor, reuses the
 * current loader when a matching OSGi framework is already loaded, and otherwise finds or
 * downloads the framework jar and adds it to a class loader. The two getters throw
 * IllegalStateException until setupClassLoader has filled them, and computeVersionToRun depends on
 * both.
 */
package com.apple.transporter.bootstrap;

import com.apple.transporter.launcher.LauncherClassLoader;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.osgi.VersionRange;
import com.apple.transporter.misc.BootstrapLogger;
import com.apple.transporter.misc.BundleLocationInfo;
import com.apple.transporter.misc.JarTools;
import com.apple.transporter.misc.OSGiManifestTools;
import com.apple.transporter.misc.RemoteBundleRepository;
import com.apple.transporter.misc.SpecificBundleFinder;
import com.apple.transporter.misc.VersionedDirectoryLocator;
import com.apple.transporter.misc.VersionedDirectoryUpdater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

public class BootstrapHelper {

	/**
	 * argv is cleaned by BootstrapUtil once here; props may be null, in which case
	 * setupClassLoader reads them from the bootstrapper jar.
	 */
	public BootstrapHelper(String[] argv, Properties props) {
		this.argv = BootstrapUtil.checkAndCleanArguments(argv);
		this.props = props;
	}

	protected void setBootstrapperVersion(Version version) {
		this.bootstrapperVersion = version;
	}

	public Version getBootstrapperVersion() {
		if (null == this.bootstrapperVersion) {
			throw new IllegalStateException("bootstrapperVersion has not been computed yet.");
		}
		return this.bootstrapperVersion;
	}

	protected void setInstalledVersions(List<Version> versions) {
		this.installedVersions = versions;
	}

	public List<Version> getInstalledVersions() {
		if (null == this.installedVersions) {
			throw new IllegalStateException("installedVersions has not been computed yet.");
		}
		return this.installedVersions;
	}

	/**
	 * Requires bootstrapperVersion to be set first, since toString is called on it; the result is
	 * stored in http.agent, which the JDK's URL connections send as the User-Agent header.
	 */
	private void configureUserAgentString() {

		String os = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version");
		String arch = System.getProperty("os.arch");
		String javaVersion = System.getProperty("java.version");
		StringBuilder sb = new StringBuilder().append("iTMSTransporter/").append(this.bootstrapperVersion.toString())
				.append(' ').append("(").append(os).append("; ").append(osVersion).append("; ").append(arch).append("; ")
				.append("Java ").append(javaVersion).append(")");
		// On runtimes whose version does not start with 1.7 a second token from
		// smartClient.version is appended; if that property is missing, StringBuilder appends the
		// text null.
		if (!javaVersion.startsWith("1.7"))
			sb.append(' ').append("SmartClient/").append(props.getProperty("smartClient.version"));

		System.setProperty("http.agent", sb.toString());

	}

	/**
	 * Returns the loader in which the OSGi framework classes are visible, running its preparation
	 * steps in a fixed order because later steps read fields set by earlier ones.
	 */
	public ClassLoader setupClassLoader(Class<?> klass) throws Exception {

		final URL bootsrapperURL = JarTools.getJarURL(klass);
		if (null == bootsrapperURL) {
			throw new IllegalStateException("could not find the URL for the bootstrapper.jar");
		}

		// Installed versions must be known before computeVersionToRun below reads them.
		detectInstalledVersions();

		// Only when no properties were passed to the constructor are they read from the jar at
		// bootsrapperURL and copied into system properties.
		if (null == this.props) {
			this.props = JarTools.getProperties(new File(bootsrapperURL.toURI()), "osgibootstrapper.properties");
			BootstrapUtil.setSystemPropsFromProps(this.props);
		}

		setBootstrapperVersion(new Version((String) this.props.get("bootstrapper.version")));

		configureUserAgentString();

		// runVersionRange must be set before findMissingBundles and computeVersionToRun, both of
		// which filter by it.
		this.runVersionRange = getRunVersionRangeBasedOnJavaVersion(this.props);

		// With no config home, a unique temp file name is reserved and the file deleted so the
		// path can serve as a directory root; failure ends the JVM with status 1.
		File localConfigHome = FileUtil.localConfigHome();
		if (localConfigHome == null) {
			try {
				localConfigHome = File.createTempFile("itmstransporter_", null);
				localConfigHome.delete();
			} catch (Exception e) {
				System.err.println("Could not determine localConfigHome");
				e.printStackTrace(System.err);
				System.exit(1);
			}
		}

		findMissingBundles(localConfigHome, this.runVersionRange);

		Version versionToRun = computeVersionToRun();

		// Keys of the form osgi.flavor.range.<range string> map a version range to a flavor name;
		// the first range met while iterating that contains versionToRun wins, and with no match
		// the osgi.flavor property is kept.
		List<FlavorRange> flavorRanges = new ArrayList<>();
		for (Map.Entry<Object, Object> entry : this.props.entrySet()) {
			String key = entry.getKey().toString();
			if (key.startsWith("osgi.flavor.range.")) {
				String flavor = entry.getValue().toString();
				String rangeString = key.substring("osgi.flavor.range.".length());
				VersionRange range = VersionRange.parse(rangeString);
				flavorRanges.add(new FlavorRange(flavor, range));
			}
		}

		String osgiFlavor = this.props.getProperty("osgi.flavor");
		for (FlavorRange fr : flavorRanges) {
			if (fr.range.isInRange(versionToRun)) {
				osgiFlavor = fr.flavor;
				break;
			}
		}

		// The flavor's prefix, version and versionRange properties describe the framework jar
		// needed; if the already-loaded framework's jar name starts with that prefix and its
		// manifest version is in range, this class's own loader is returned unchanged.
		final Pair<String, Version> currentOSGiFramework = detectCurrentOSGi();
		final String frameworkPrefix = props.getProperty(osgiFlavor + ".framework.jar.prefix");
		final Version version = new Version(props.getProperty(osgiFlavor + ".version"));
		final VersionRange versionRange = VersionRange.parse(props.getProperty(osgiFlavor + ".versionRange"));
		boolean needsNewFramework;
		if (null != currentOSGiFramework) {
			needsNewFramework = !(currentOSGiFramework.left.startsWith(frameworkPrefix)
					&& versionRange.isInRange(currentOSGiFramework.right));
		} else {
			needsNewFramework = true;
		}

		if (!needsNewFramework) {
			return getClass().getClassLoader();
		}

		// Looks for a local framework bundle first; on a miss, loads the repository index from the
		// DataCenter host (or its default), downloads into localConfigHome, then searches again.
		final SpecificBundleFinder bundleFinder = new SpecificBundleFinder(frameworkPrefix, version, versionRange);
		List<BundleLocationInfo> results = bundleFinder.locateBundles(new HashMap<>());
		if (results.isEmpty()) {
			// we had better download it.
			BootstrapLogger logger = new BootstrapLogger();
			String dataCenter = System.getProperty("DataCenter", "contentdelivery.itunes.apple.com");
			RemoteBundleRepository remoteRepo = new RemoteBundleRepository(null, logger, dataCenter);
			remoteRepo.loadResourcesFromRepository();
			remoteRepo.downloadResource(frameworkPrefix, versionRange, localConfigHome, localConfigHome);
			results = bundleFinder.locateBundles(new HashMap<>());
		}

		if (results.isEmpty()) {
			throw new IllegalStateException("could not find needed OSGiFramework");
		}

		// Prefers extending the context loader, directly for a LauncherClassLoader and through
		// tryAddingURLToClassLoader otherwise; if neither works, a new LauncherClassLoader over
		// the bootstrapper jar, parented by the platform loader, receives the framework jar.
		BundleLocationInfo frameworkBunldeInfo = results.get(0);
		// add the osgi frameworkBundle jar to the context class loader
		// (may be the system class loader).
		ClassLoader tcl = Thread.currentThread().getContextClassLoader();
		if (tcl instanceof LauncherClassLoader) {
			((LauncherClassLoader) tcl).addURL(frameworkBunldeInfo.getURL());
			return tcl;
		}

		if (LauncherClassLoader.tryAddingURLToClassLoader(frameworkBunldeInfo.getURL(), tcl)) {
			return tcl;
		} else {
			// create a new launcherClassLoader
			LauncherClassLoader cl = new LauncherClassLoader(new URL[] { bootsrapperURL }, getPlatformClassLoader());
			cl.addURL(frameworkBunldeInfo.getURL());
			return cl;
		}
	}

	public final String[] argv;
	public Properties props;
	/**
	 * Set in setupClassLoader from the runVersion.range.<edition> property; read by
	 * computeVersionToRun and findMissingBundles.
	 */
	private VersionRange runVersionRange;
	private Version bootstrapperVersion;
	private List<Version> installedVersions;

	/**
	 * Copy a file from the jar file to a temporary local file, and set a system
	 * property to point to the file.
	 */
	public void copyConfigFile(final String resourceName, final String prefix, final String suffix,
			final String propertyToSet) {

		// An existing value of the property wins, so nothing is copied.
		if (System.getProperty(propertyToSet) != null) {
			return;
		}

		// The resource name resolves relative to this class's package unless it starts with a
		// slash.
		try (InputStream is = this.getClass().getResourceAsStream(resourceName)) {
			if (null == is) {
				System.err.println("Could not find the " + resourceName + " file in the jar File.");
				return;
			}

			Path tmpPath = Files.createTempFile(prefix, suffix);
			Files.copy(is, tmpPath, StandardCopyOption.REPLACE_EXISTING);
			System.setProperty(propertyToSet, tmpPath.toAbsolutePath().toString());

		} catch (IOException iox) {
			System.err.println("Error occurred reading the " + resourceName + " file in the bundle.");
			iox.printStackTrace(System.err);
		}
	}

	/**
	 * An installed version equal to the requested runVersion is returned as soon as it is met;
	 * otherwise the bootstrapper version if installed, else the highest in-range version wins. With
	 * nothing in range the result is 0.0.0.
	 */
	public Version computeVersionToRun() {
		Version runVersion = getRunVersion();
		Version bootstrapperVersion = getBootstrapperVersion();
		Version maxVersion = new Version(0, 0, 0);
		boolean bootstrapperFound = false;
		// Example: installed 1.0.0, 2.0.0 and 3.0.0 with a range admitting only the first two and
		// no runVersion; bootstrapper 2.0.0 yields 2.0.0, bootstrapper 5.0.0 yields the in-range
		// maximum 2.0.0, and runVersion 1.0.0 returns at once.
		for (Version v : getInstalledVersions()) {
			if (!this.runVersionRange.isInRange(v)) {
				continue;
			}

			if (null != runVersion && v.compareTo(runVersion) == 0) {
				return runVersion;
			}

			if (v.compareTo(bootstrapperVersion) == 0) {
				bootstrapperFound = true;
			}

			if (v.compareTo(maxVersion) > 0) {
				maxVersion = v;
			}
		}
		return bootstrapperFound ? bootstrapperVersion : maxVersion;
	}

	/**
	 * Returns null when the runVersion system property is unset; otherwise the string is parsed by
	 * Version.
	 */
	public Version getRunVersion() {
		String runVersionString = System.getProperty("com.apple.transporter.runVersion");
		if (null == runVersionString) {
			return null;
		}
		return new Version(runVersionString);
	}

	/**
	 * Returns the file name of the jar holding org.osgi.framework.Bundle plus its manifest
	 * version, or null when that class is absent, has no jar URL, or reading fails after the trace
	 * is printed; an opened manifest handle is closed in finally.
	 */
	protected Pair<String, Version> detectCurrentOSGi() {
		try {
			Class<?> bundleKlass = Class.forName("org.osgi.framework.Bundle");
			JarTools.JarPair<Manifest> manifestPair = null;
			try {
				URL url = JarTools.getJarURL(bundleKlass);
				if (null == url) {
					return null;
				}
				final File file = new File(url.toURI());
				manifestPair = JarTools.getManifest(bundleKlass);
				return Pair.of(file.getName(), OSGiManifestTools.getVersion(manifestPair.getResult()));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != manifestPair) {
					manifestPair.close();
				}
			}
		} catch (ClassNotFoundException cnfx) {
			// no OSGi framework on the class path
		}
		return null;
	}

	/**
	 * Collects the version of every located resources bundle with no version filter, keeping
	 * duplicates as found.
	 */
	protected void detectInstalledVersions() {
		final SpecificBundleFinder bundleFinder = new SpecificBundleFinder("com.apple.transporter.resources", null,
				null);

		List<BundleLocationInfo> results = bundleFinder.locateBundles(new HashMap<>());
		List<Version> versions = new ArrayList<>();
		for (BundleLocationInfo info : results) {
			versions.add(info.version);
		}

		setInstalledVersions(versions);

	}

	/**
	 * Uses ClassLoader.getPlatformClassLoader through reflection where the runtime has it; where
	 * the lookup throws, an empty loader whose parent is the bootstrap loader is returned instead.
	 */
	protected ClassLoader getPlatformClassLoader() {
		ClassLoader platformClassLoader = null;
		try {
			Method getPlatformClassLoaderMethod = ClassLoader.class.getMethod("getPlatformClassLoader");
			if (null != getPlatformClassLoaderMethod) {
				platformClassLoader = (ClassLoader) getPlatformClassLoaderMethod.invoke(null);
			} else {
				platformClassLoader = new ClassLoader(Object.class.getClassLoader()) {
				};
			}
		} catch (Throwable t) {
			platformClassLoader = new ClassLoader(Object.class.getClassLoader()) {
			};
		}

		return platformClassLoader;
	}

	/**
	 * Removes empty versioned directories under localConfigHome, then updates each one whose
	 * version lies in runVersionRange against the jars found in the installation's bundle folders.
	 */
	private void findMissingBundles(File localConfigHome, VersionRange runVersionRange) {
		List<File> systemJars = findSystemJars();

		final VersionedDirectoryLocator vdf = new VersionedDirectoryLocator(localConfigHome);
		vdf.purgeEmptyDirectories();
		List<Pair<File, Version>> versionedDirectories = vdf.locate();
		for (Pair<File, Version> pair : versionedDirectories) {
			if (runVersionRange.isInRange(pair.right)) {
				final VersionedDirectoryUpdater vdu = new VersionedDirectoryUpdater(pair.left, pair.right, systemJars);
				vdu.update();
			}
		}
	}

	/**
	 * Searches each bundle root to depth 1 for jars; the capacity of 70 only presizes the list.
	 */
	private List<File> findSystemJars() {
		List<File> results = new ArrayList<>(70);

		for (final String bundleRoot : osgiBundlesPaths()) {
			final File root = new File(bundleRoot);

			List<File> bundles = JarTools.findJars(root, 1);
			results.addAll(bundles);
		}

		return Collections.unmodifiableList(results);

	}

	private List<String> osgiBundlesPaths() {
		return Arrays.asList(installationRoot() + File.separatorChar + "share" + File.separatorChar + "OSGi-Bundles",
				installationRoot() + File.separatorChar + File.separatorChar + "Contents" + File.separatorChar
						+ "OSGi-Bundles");
	}

	/**
	 * The working directory is taken as the installation root.
	 */
	private String installationRoot() {
		final String path = System.getProperty("user.dir");
		return path;
	}

	/**
	 * The property key combines runVersion.range. with the edition string from RuntimeUtils;
	 * parsing a missing property is left to VersionRange.parse.
	 */
	public static VersionRange getRunVersionRangeBasedOnJavaVersion(Properties properties) {
		// Pick the run version range configured for the running Java edition.
		String javaEdition = RuntimeUtils.getJavaEditionString();

		String runVersionRangeForJavaEdition = properties.getProperty("runVersion.range." + javaEdition);
		VersionRange runVersionRange = VersionRange.parse(runVersionRangeForJavaEdition);

		return runVersionRange;
	}

	/**
	 * Pairs a flavor name with the run-version range that selects it.
	 */
	private static class FlavorRange {
		public final String flavor;
		public final VersionRange range;

		public FlavorRange(String flavor, VersionRange range) {
			this.flavor = flavor;
			this.range = range;
		}
	}
}
