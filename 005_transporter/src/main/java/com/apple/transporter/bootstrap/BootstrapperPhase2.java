/*
 * Runs the second bootstrap phase: it creates a per-run OSGi cache folder, then builds and starts
 * an OSGi framework whose system bundle exports the supplied package list. It installs and starts
 * the bundles named by the sorted bootstrap.bundles.* properties, then finds the starter Startable
 * service and passes it argv and props. The exit status returned is that service's start result.
 * setExports must be called before start, because start iterates the exports list. The framework
 * is stopped and the cache files are purged in finally blocks, and a .delete marker is left if the
 * cache folder still exists afterwards.
 */
package com.apple.transporter.bootstrap;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.api.Startable;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.osgi.VersionRange;
import com.apple.transporter.launcher.osgi.manifest.Clause;
import com.apple.transporter.launcher.osgi.manifest.Parser;
import com.apple.transporter.misc.BundleLocationInfo;
import com.apple.transporter.misc.SpecificBundleFinder;
import com.apple.transporter.osgi.OSGiUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class BootstrapperPhase2 implements Startable {

	/**
	 * Kept so runStartable can pass the same arguments on to the starter service.
	 */
	private String[] argv;
	/**
	 * Read by bootstrapBundles for the bootstrap.bundles.* keys, and also handed to the starter
	 * service.
	 */
	private Properties props;
	private LaunchLogger logger;
	/**
	 * Package export clauses appended to org.osgi.framework.system.packages.extra; a null list
	 * makes start fail.
	 */
	private List<String> exports;

	void setExports(List<String> exports) {
		this.exports = exports;
	}

	@Override
	public int start(final String[] argv, final Properties props)
			throws Exception {
		this.argv = argv;
		this.props = props;
		this.logger = new com.apple.transporter.misc.BootstrapLogger();
		// Published statically so code outside this class can log through the same logger.
		BootstrapUtil.BOOTSTRAP_LOGGER = this.logger; // so that anyone can use

		int exitStatus = 0;

		// Left is the cache folder and right is its .lock marker; both are created before the try
		// so the outer finally can purge them.
		final Pair<File, File> cacheFolderPair = this.setupCacheFolder();

		try {
			final Map<String, String> configProperties = new HashMap<String, String>();

			configProperties.put("org.osgi.framework.storage",
					cacheFolderPair.left.getAbsolutePath());

			/*
			 * Handle settings that might be chosen by the user in
			 * osgi-user.properties
			 */
			final Properties osgiUserProperties = BootstrapUtil
					.loadProperties(this.getClass(),
							"osgi-user.properties");
			final String bootDelegationPackages = osgiUserProperties
					.getProperty("org.osgi.framework.bootdelegation");
			// Only a non-blank value is copied, so a blank user setting leaves the framework
			// default in place.
			if (null != bootDelegationPackages
					&& !bootDelegationPackages.trim().isEmpty()) {
				configProperties.put("org.osgi.framework.bootdelegation",
						bootDelegationPackages);
			}

			/*
			 * Tell the framework about the system bundle's exports
			 */
			String systemPackagesExtra = osgiUserProperties
					.getProperty("org.osgi.framework.system.packages.extra");
			// The comma is added only when something precedes it. For example, user value "a.b"
			// with exports [c.d, e.f] gives "a.b,c.d,e.f". With no user value and no exports the
			// property is not set at all.
			StringBuilder sb = null == systemPackagesExtra ? new StringBuilder()
					: new StringBuilder(systemPackagesExtra.trim());
			for (final String export : this.exports) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(export);
			}
			if (sb.length() > 0) {
				configProperties.put("org.osgi.framework.system.packages.extra",
						sb.toString());
			}

			final Framework framework = OSGiUtils.makeFramework(configProperties);
			// init must come before the context properties are read; start follows the log line.
			framework.init();

			final String os = framework.getBundleContext().getProperty(
					"org.osgi.framework.os.name");
			final String proc = framework.getBundleContext().getProperty(
					"org.osgi.framework.processor");
			this.logger.log("OSGi framework initialized on " + os + " (" + proc
					+ ")", null);
			framework.start();

			final BundleContext context = framework.getBundleContext();

			// register the components that the bootstrapper exports
			this.registerBootstrapperServices(context);

			String frameworkSymbolicName = context.getBundle()
					.getSymbolicName();
			// The symbolic name may carry directives after ';', so only the text before the first
			// ';' is kept for logging.
			String[] components = frameworkSymbolicName.split(";");
			frameworkSymbolicName = components[0].trim();
			Version frameworkVersion = new Version(context.getBundle()
					.getVersion().toString());
			this.logger.log("Started OSGi Framework: " + frameworkSymbolicName
					+ " version: " + frameworkVersion, null);

			try {
				this.logger.log("*** Phase II - bootstrap.bundles ***");
				this.bootstrapBundles(context);
				this.logger.log("*** Phase II - end bootstrap.bundles ***");

				// The starter runs only after every bootstrap bundle is installed and started; its
				// result becomes the exit status.
				exitStatus = this.runStarter(context);
			} finally {
				this.logger.log("Stopping OSGi Framework: "
						+ frameworkSymbolicName, null);
				// Waits at most 5 seconds, and the waitForStop result is not checked, so the
				// finally continues even if the framework is still stopping.
				framework.stop();
				framework.waitForStop(5000L);
				this.logger.log("Stopped OSGi Framework: "
						+ frameworkSymbolicName, null);
			}
		} finally {
			// The lock marker is purged first, then the folder. If the folder survives, a
			// <uuid>.delete marker is written beside it.
			BootstrapUtil.purgeFile(cacheFolderPair.right);
			BootstrapUtil.purgeFile(cacheFolderPair.left);
			if (cacheFolderPair.left.exists()) {
				final File deleteFile = new File(cacheFolderPair.left
						.getParentFile(), cacheFolderPair.left.getName()
						+ ".delete");
				this.writeCacheFolderMarkerFile(deleteFile);
			}
		}

		return exitStatus;
	}

	private Pair<File, File> setupCacheFolder() {
		// Cache area is <localConfigHome>/osgi-cache
		// We first clean under this area, then write a marker file in the form
		// <uuid>.lock
		// The cache folder is named <uuid>; it is purged in the finally block
		// of start(), which writes a <uuid>.delete marker if the folder
		// could not be removed
		final File localConfigHome = FileUtil.localConfigHome();
		// The root is <localConfigHome>/osgi-cache, and it is cleaned before a new folder name is
		// chosen.
		final String cacheFolderRoot = localConfigHome + File.separator
				+ "osgi-cache";
		final File cacheFolderRootFile = new File(cacheFolderRoot);
		CacheCleaner cacheCleaner = new CacheCleaner(cacheFolderRootFile);
		cacheCleaner.clean();

		// A random UUID gives each run its own names, such as <root>/<uuid> for the folder and
		// <root>/<uuid>.lock for the marker; the folder itself is not created here.
		final String cacheFolderUUID = UUID.randomUUID().toString()
				.toLowerCase();
		final File cacheFolderFile = new File(cacheFolderRootFile,
				cacheFolderUUID);

		final File cacheLockFile = this.writeCacheFolderMarkerFile(new File(
				cacheFolderRootFile, cacheFolderUUID + ".lock"));

		return Pair.of(cacheFolderFile, cacheLockFile);
	}

	private File writeCacheFolderMarkerFile(File file) {
		// An existing file is left untouched. On IOException the same File is still returned, so
		// callers get the path whether or not it was written.
		if (!file.exists()) {
			// the marker file contains its own name
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(file);
				writer.append(file.getName());
				writer.flush();
			} catch (IOException e) {
				return file;
			} finally {
				if (null != writer)
					writer.close();
			}
		}
		return file;
	}

	private void registerBootstrapperServices(final BundleContext context) {
		final Hashtable<String, Object> loggerProps = new Hashtable<String, Object>();
		// The "bootstrap"=TRUE property lets consumers pick out this logger with a service filter.
		loggerProps.put("bootstrap", Boolean.TRUE);
		context.registerService(LaunchLogger.class, this.logger, loggerProps);
	}

	private void bootstrapBundles(final BundleContext context)
			throws BundleException, BundleNotFoundException,
			MalformedURLException {
		//
		// we iterate over the entries in the properties whose key starts with
		// "bootstrap.bundles."
		// the keys are sorted in natural order and the corresponding values are
		// in OSGi header syntax
		// we parse the headers and identify appropriate resources to satisfy
		//
		final List<String> bootstrapKeys = new ArrayList<String>();
		for (final Map.Entry<Object, Object> entry : this.props.entrySet()) {
			final Object k = entry.getKey();
			// Only String keys with the prefix are collected; other keys are ignored.
			if (k instanceof String) {
				final String key = (String) k;
				if (key.startsWith("bootstrap.bundles.")) {
					bootstrapKeys.add(key);
				}
			}
		}
		// At least one bootstrap.bundles.* key is required, or the phase aborts.
		if (bootstrapKeys.isEmpty()) {
			throw new IllegalStateException(
					"bootstrap.bundles cannot be empty");
		}
		// Sorting is lexicographic, so bootstrap.bundles.10 comes before bootstrap.bundles.2.
		Collections.sort(bootstrapKeys);

		final Map<String, Integer> symbolicNameMap = new HashMap<String, Integer>();
		// this is the result of parsing the bootstrap.bundles.* keys
		final List<BundleLocationInfo> results = new ArrayList<BundleLocationInfo>();
		for (final String key : bootstrapKeys) {
			// skip the FWK properties - keys ending in .FWK
			if (key.endsWith(".FWK")) {
				continue;
			}
			final String header = (String) this.props.get(key);
			// A header may hold several comma-separated clauses; each clause name is a symbolic
			// name, with an optional version attribute.
			final Clause[] bundleClauses = Parser.parseHeader(header);
			for (final Clause c : bundleClauses) {
				// the symbolic name value we seek is in clause name
				final String symbolicName = c.getName();
				// the version value we want is in "version" attribute
				final VersionRange versionRange = VersionRange.parse(c
						.getAttribute("version"));
				// we create a finder; locatebundles returns empty list if no
				// bundles are located
				final SpecificBundleFinder finder = new SpecificBundleFinder(
						symbolicName, null, versionRange);
				// The same symbolicNameMap instance is passed to every finder call in this loop.
				final List<BundleLocationInfo> bundles = finder
						.locateBundles(symbolicNameMap);
				// A clause with no match aborts with BundleNotFoundException before any bundle is
				// installed.
				if (bundles.isEmpty()) {
					throw new BundleNotFoundException(symbolicName,
							versionRange);
				}
				// Sorting happens per clause, so results keep key order, then clause order, with
				// each clause's matches in sorted order.
				Collections.sort(bundles);
				results.addAll(bundles);
			}
		}

		// next we skip equivalent consecutive entries and bundles that are
		// already installed in the bundle context

		BundleLocationInfo lastBundleInfo = null;
		for (final BundleLocationInfo bundleInfo : results) {
			// Each entry is compared only with the last kept entry, so non-adjacent duplicates are
			// not caught here and fall through to the installed-bundle check.
			if (bundleInfo.isEquivalentTo(lastBundleInfo)) {
				this.logger.log("\tskipping equivalent bundle "
						+ bundleInfo.symbolicName + ":" + bundleInfo.version
						+ " @ " + bundleInfo.path, null);
				continue;
			} else {
				lastBundleInfo = bundleInfo;
			}
			// The bundle list is fetched again on every iteration, so bundles installed earlier in
			// this loop also count as already installed.
			final Bundle[] currentBundles = context.getBundles();
			if (null != currentBundles) {
				boolean skipInstall = false;

				for (final Bundle bundle : currentBundles) {

					if (bundleInfo.isEquivalentTo(bundle)) {
						skipInstall = true;
						// remove the bundle reference in bundleInfo if we are
						// skipping the install
						bundleInfo.setBundle(null);
						break;
					}
				}
				if (skipInstall) {
					this.logger
							.log(
									"\tskipping previously loaded bundle "
											+ bundleInfo.symbolicName
											+ ":"
											+ bundleInfo.version
											+ " @ "
											+ bundleInfo.path,
									null);
					continue;
				}
			}
			//
			// install the bundles
			try {
				// Bundles are installed by URL string. A failure is logged and rethrown, leaving
				// earlier installs in place until start() stops the framework.
				final Bundle bundle = context.installBundle(bundleInfo.getURL()
						.toString());
				bundleInfo.setBundle(bundle);
				this.logger.log("\tinstalled bundle " + bundleInfo.symbolicName
						+ ":" + bundleInfo.version + " @ " + bundleInfo.path
						+ "[" + bundle.getBundleId() + "]", null);
			} catch (final BundleException bx) {
				this.logger.log(
						"\tattempted to install bundle "
								+ bundleInfo.symbolicName + ":"
								+ bundleInfo.version + " @ " + bundleInfo.path,
						null);
				throw bx;
			}
		}

		//
		// start the bundles
		for (final BundleLocationInfo bundleInfo : results) {
			final Bundle bundle = bundleInfo.getBundle();
			if (null == bundle) {
				// we would not have installed the bundle in previous loop
				continue;
			}
			try {
				bundle.start();
				this.logger.log("\tstarted bundle " + bundle, null);
			} catch (final BundleException bx) {
				logger.log("\tattempted to start bundle " + bundle, bx);
				throw bx;
			}
		}
	}

	private int runStarter(final BundleContext context) throws Exception {
		try {
			// The filter selects only services whose component.name is the starter; the variable
			// is used in the error message.
			final String filter = "(component.name=com.apple.transporter.starter)";
			final ServiceReference<?>[] serviceReferences = context
					.getServiceReferences(Startable.class.getName(),
							"(component.name=com.apple.transporter.starter)");
			// A null or empty result means no starter is registered, which aborts the phase.
			if (null == serviceReferences || 0 == serviceReferences.length) {
				throw new IllegalStateException(
						"could not find startable service using: " + filter);
			}
			if (1 == serviceReferences.length) {
				return this.runStartable(context, serviceReferences[0]);
			}
			/*
			 * more than one service is found - sort by bundle symbolic name,
			 * then by descending bundle version, and take the first
			 */
			final List<ServiceReference<?>> sr2 = Arrays
					.asList(serviceReferences);
			// Sorts by symbolic name, then by descending version. For example, bundles "a" 1.0 and
			// "a" 2.0 sort with 2.0 first, so the highest version of the alphabetically first name
			// runs.
			Collections.sort(sr2, new Comparator<ServiceReference<?>>() {
				public int compare(final ServiceReference<?> r1,
						final ServiceReference<?> r2) {
					final Bundle b1 = r1.getBundle();
					final Bundle b2 = r2.getBundle();
					final int nameResult = b1.getSymbolicName().compareTo(
							b2.getSymbolicName());
					if (0 != nameResult)
						return nameResult;

					return -1 * b1.getVersion().compareTo(b2.getVersion());
				}
			});
			return this.runStartable(context, sr2.get(0));
		} catch (final InvalidSyntaxException e) {
			throw new IllegalStateException("Should have never gotten here", e);
		}
	}

	private int runStartable(final BundleContext context,
			final ServiceReference<?> startableServiceReference)
			throws Exception {
		try {
			final Object startable = context.getService(startableServiceReference);
			// A null service object aborts the run instead of being invoked.
			if (null == startable) {
				throw new IllegalStateException(
						"could not obtain the startable object");
			}
			final Class<?> klass = startable.getClass();
			// The method is looked up on the runtime class by the signature start(String[],
			// Properties); if no such public method exists, getMethod throws
			// NoSuchMethodException.
			final Method method = klass.getMethod("start",
					new Class<?>[] {String[].class, Properties.class});
			Object result = method.invoke(startable, new Object[]{this.argv,
					this.props});
			// Any non-Integer result, including null, is treated as exit status 0.
			if (!(result instanceof Integer)) {
				result = Integer.valueOf(0);
			}
			return ((Integer) result).intValue();
		} finally {
			// The service is released even when the lookup or the invocation throws.
			context.ungetService(startableServiceReference);
		}
	}

}
