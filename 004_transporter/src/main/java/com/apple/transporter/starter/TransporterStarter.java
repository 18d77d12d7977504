/*
 * Starts the main service inside an OSGi framework as a singleton Declarative Services component.
 * Activation forwards OSGi log entries to a RepositoryLogWriter. A later call to start parses
 * logging options, indexes a local OBR directory, runs an updater through the repository admin,
 * and then restarts that admin on the local repositories. It then checks the bootstrapper jar's
 * checksum, resolves and deploys a fixed set of bundles with their transports, argument editors
 * and OS-specific native bundles, and calls the service it finds by reflection. start relies on
 * the context, log tool and log reader that activate sets, and deactivate removes the listener and
 * clears those references.
 */
package com.apple.transporter.starter;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.api.Startable;
import com.apple.transporter.launcher.asu.RepositoryFinder;
import com.apple.transporter.launcher.util.BootstrapLogger;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.PrintStreamLogger;
import com.apple.transporter.launcher.util.StringUtil;
import com.apple.transporter.log4j2.Log4J2ConfigurationTool;
import com.apple.transporter.obr.OBRDirectoryIndexer;
import com.apple.transporter.starter.util.LoggingOptionsParser;
import com.apple.transporter.starter.util.MiscUtils;
import com.apple.transporter.starter.util.RepositoryLogWriter;
import com.apple.transporter.starter.util.SystemUtils;
import com.apple.transporter.update.Updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.felix.bundlerepository.DataModelHelper;
import org.apache.felix.bundlerepository.Reason;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Requirement;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.indexer.ResourceIndexer;
import org.osgi.service.log.LogReaderService;

@Component(
		name = "com.apple.transporter.starter",
		scope = ServiceScope.SINGLETON
)
public class TransporterStarter implements Startable {

	/**
	 * Set in activate and used for every later service lookup, so start must not run before
	 * activation or after deactivate.
	 */
	private BundleContext bundleContext;
	private ConfigurationAdmin configAdmin;
	/**
	 * Injected through setIndexer, or looked up from the context by indexIfNecessary when
	 * injection has not happened.
	 */
	private ResourceIndexer indexer;
	/**
	 * Replaced on every pass of startOrRestartRepoAdmin, so a caller must re-read it after a
	 * restart instead of keeping an older instance.
	 */
	private RepositoryAdmin repoAdmin;
	private LogReaderService logReaderService;
	/**
	 * Non-null only while it is registered as a log listener; removeOSGiLogging uses that to
	 * unregister it at most once.
	 */
	private RepositoryLogWriter logWriter;
	private LaunchLogger osgiLogger;
	/**
	 * Stays null until start has parsed the logging options, which is why logInfo and logError
	 * check it before use and fall back to osgiLogger.
	 */
	private LaunchLogger updateLogger;
	private Logger logger;

	@Reference private Log4J2ConfigurationTool log4jConfigTool;

	public TransporterStarter() {
		super();
	}

	/**
	 * Either reference may still be null here, so each one falls back to a direct lookup in the
	 * bundle context. The listener is added last, once logReaderService is known to be set.
	 */
	@Activate
	protected void activate(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		this.logger = LogManager.getLogger();
		osgiLogger = new BootstrapLogger();

		logger.info("Configuring logging...");
		if (null == this.log4jConfigTool) {
			ServiceReference<Log4J2ConfigurationTool> svcRef = bundleContext.getServiceReference(Log4J2ConfigurationTool.class);
			this.log4jConfigTool = bundleContext.getService(svcRef);
		}

		if (null == this.logReaderService) {
			ServiceReference<LogReaderService> svcRef = bundleContext.getServiceReference(LogReaderService.class);
			this.logReaderService = bundleContext.getService(svcRef);
		}
		logWriter = new RepositoryLogWriter(osgiLogger);
		logReaderService.addLogListener(logWriter);
	}

	@Deactivate
	void deactivate() {
		// Must come before logReaderService is nulled, because removing the listener goes through
		// that service.
		removeOSGiLogging();
		this.bundleContext = null;
		this.configAdmin = null;
		this.indexer = null;
		this.osgiLogger = null;
		this.updateLogger = null;
		this.logReaderService = null;
		this.repoAdmin = null;
	}

	/**
	 * Only when the system property debugComponents is "true" does this raise the ROOT level to
	 * DEBUG in the configuration with that PID. An IOException is printed, and the reference is
	 * still kept.
	 */
	@Reference
	protected void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
		if (Boolean.getBoolean("debugComponents")) {
			try {
				Configuration logAdminConfig = configAdmin.getConfiguration(
						"org.osgi.service.log.admin|org.apache.felix.scr",
						"?");
				Dictionary<String, Object> config = logAdminConfig.getProperties();
				// Configuration Admin returns null properties for a configuration that has never
				// been updated, so a fresh table is started.
				if (null == config) {
					config = new Hashtable<>();
				}
				config.put("ROOT", "DEBUG");
				logAdminConfig.update(config);
			} catch (IOException iox) {
				iox.printStackTrace();
			}
		}
	}

	@Reference
	protected void setIndexer(ResourceIndexer indexer) {
		this.indexer = indexer;
	}

	@Reference
	protected void setLogReaderService(LogReaderService logReaderService) {
		this.logReaderService = logReaderService;
	}

	/**
	 * Returns -1 for invalid logging arguments, and otherwise the result of runTransporterService.
	 */
	@Override
	public int start(String[] argv, Properties props) throws Exception {
		Pair<String[], Dictionary<String, Object>> loggingParserResults;
		try {
			loggingParserResults = LoggingOptionsParser.parseArgs(argv);
		} catch (IllegalArgumentException iax) {
			// updateLogger does not exist yet, so this goes to osgiLogger or stderr.
			logError(iax.getMessage(), null);
			return -1;
		}

		this.log4jConfigTool.configure(loggingParserResults.right);
		// The "v" option controls update logging: only the exact value "off" disables it, and an
		// absent option leaves it enabled.
		final String logLevel = (String) loggingParserResults.right.get("v");
		this.updateLogger = new PrintStreamLogger(!"off".equals(logLevel));

		// Runs before the repository passes, so any index it writes already exists when local
		// repositories are collected.
		indexIfNecessary(props);
		// The first pass runs the updater, which fetches newer bundles of the repository into obr;
		// the second restarts the repository admin with the local repositories alone.
		configureRepoAdmin(true);
		configureRepoAdmin(false);

		try {
			// findMaxResource throws IllegalStateException when no bootstrapper resource exists.
			// That case skips the checksum step and does not fail start.
			Resource resource = findMaxResource("com.apple.transporter.osgibootstrapper", null);
			if (null != resource) {
				verifyOsgiBootrapper(resource, props);
			}
		} catch (IllegalStateException ise) {
			// swallowing this right now
		}

		return runTransporterService(argv, props);
	}

	/**
	 * Running it a second time does nothing, because logWriter is nulled after the first removal.
	 */
	private void removeOSGiLogging() {
		if (null != logWriter) {
			logReaderService.removeLogListener(logWriter);
			logWriter = null;
		}
	}

	/**
	 * Does nothing when repo.index.obr.version is missing or blank, or when its directory is
	 * absent. For example, "1.2.3" indexes <localConfigHome>/obr/1.2.3. An indexing failure is
	 * logged and rethrown, which aborts start.
	 */
	private void indexIfNecessary(Properties props) throws Exception {
		if (null == indexer) {
			ServiceReference<ResourceIndexer> ref = bundleContext.getServiceReference(ResourceIndexer.class);
			indexer = bundleContext.getService(ref);
		}

		String version = props.getProperty("repo.index.obr.version");
		if (null == version || version.trim().isEmpty()) {
			return;
		}

		File localConfigHome = FileUtil.localConfigHome();
		File obrDir = new File(localConfigHome, "obr");
		File verDir = new File(obrDir, version);
		if (!verDir.exists()) {
			return;
		}

		Version ver = Version.parseVersion(version);
		try (OBRDirectoryIndexer obrDirectoryIndexer = new OBRDirectoryIndexer(indexer, ver, verDir);) {
			obrDirectoryIndexer.setLogger(updateLogger);
			obrDirectoryIndexer.start();
			obrDirectoryIndexer.indexAnyOthers();
		} catch (Exception exc) {
			this.updateLogger.log("could not create the repository.xml", exc);
			throw (exc);
		}
	}

	/**
	 * Marks the local bootstrapper jar for deletion at JVM exit when its checksum does not match
	 * the resource's. If both the launcher-computed and the expected SHA-256 are known, they are
	 * compared as strings without reading the file. Otherwise the file is hashed with SHA-256 when
	 * that value is expected, or with MD5 as a fallback. With neither value, nothing is checked.
	 */
	private void verifyOsgiBootrapper(@Nonnull Resource resource, @Nonnull Properties bootstrapperProps) {
		Map props = resource.getProperties();
		File localConfigHome = FileUtil.localConfigHome();
		Path osgiBootstrapper = Path.of(localConfigHome.getAbsolutePath(), "lib/osgibootstrapper.jar");

		// this really should never happen, but if it doesn't exist we should move along
		if (!Files.exists(osgiBootstrapper)) {
			return;
		}

		boolean deleteOnExit = false;
		String expectedSha256 = (String) props.get("sha256");
		String launcherComputedSha256 = bootstrapperProps.getProperty("bootstrapper.sha256");
		if (null != launcherComputedSha256  && null != expectedSha256) {
			deleteOnExit = !launcherComputedSha256.equalsIgnoreCase(expectedSha256);
		} else {
			try (InputStream is = Files.newInputStream(osgiBootstrapper, StandardOpenOption.READ)) {
				String expectedMd5 = (String) props.get("md5");
				if (null != expectedSha256) {
					byte[] bytes = FileUtil.computeDigest(is, "SHA-256");
					String computedSha256 = StringUtil.byteArrayToHexString(bytes);
					if (! expectedSha256.equalsIgnoreCase(computedSha256)) {
						deleteOnExit = true;
					}
				} else if (null != expectedMd5) {
					byte[] bytes = FileUtil.computeDigest(is, "MD5");
					String computedMd5 = StringUtil.byteArrayToHexString(bytes);
					if (!expectedMd5.equalsIgnoreCase(computedMd5)) {
						deleteOnExit = true;
					}
				}
			} catch (NoSuchAlgorithmException nsax) {
				throw new RuntimeException(nsax);
			} catch (IOException iox) {
				// A read failure only warns and leaves the jar in place.
				updateLogger.warn("Error occurred trying to checksum the osgibootstrapper.jar: " + iox.getMessage());
			}
		}

		if (deleteOnExit) {
			osgiBootstrapper.toFile().deleteOnExit();
		}
	}

	/**
	 * The first call only fetches the service. Later calls stop and restart the providing bundle
	 * so it starts again without repositories, then fetch the new service instance. Either way,
	 * ungetService drops the usage count straight away while the object stays in use.
	 */
	private void startOrRestartRepoAdmin() throws BundleException {
		ServiceReference<RepositoryAdmin> repoAdminSvcRef = bundleContext.getServiceReference(RepositoryAdmin.class);

		if (null == repoAdminSvcRef) {
			throw new IllegalStateException("Could not find RepositoryAdmin service");
		}
		if (null == repoAdmin) {
			repoAdmin = bundleContext.getService(repoAdminSvcRef);
			bundleContext.ungetService(repoAdminSvcRef);
		} else {
			Bundle repoAdminBundle = repoAdminSvcRef.getBundle();
			repoAdminBundle.stop();
			repoAdminBundle.start();
			ServiceReference<RepositoryAdmin> restartedRepoAdminSvcRef = bundleContext.getServiceReference(RepositoryAdmin.class);
			if (null == restartedRepoAdminSvcRef) {
				throw new IllegalStateException("Could not find RepositoryAdmin service");
			}
			repoAdmin = bundleContext.getService(restartedRepoAdminSvcRef);
			bundleContext.ungetService(restartedRepoAdminSvcRef);
		}
	}

	/**
	 * The updater pass logs any failure and carries on, so a failed update never stops start. The
	 * second pass adds each local URL on its own, so a bad repository is skipped instead of ending
	 * the loop.
	 */
	private void configureRepoAdmin(boolean runUpdater) throws Exception {
		this.startOrRestartRepoAdmin();
		// Every local repository: the layout's share/OSGi-Bundles and those under obr.
		List<URL> localRepositories = new ArrayList<>();
		new RepositoryFinder().getRepositories().forEach(repo -> localRepositories.add(repo.getUrl()));

		if (runUpdater) {
			final String dataCenter = System.getProperty("DataCenter.static.content");
			try (final Updater updater = new Updater()) {
				updater.setDataCenter(dataCenter);
				updater.setDefaultURLPrefix("https://" + dataCenter + "/transporter/");
				updater.setLogger(updateLogger);
				updater.setRepoAdmin(repoAdmin);
				updater.setResourceIndexer(indexer);
				updateLogger.log("Transporter is searching for new software components.");
				// The component's own bundle version is handed to the updater alongside the local
				// repository URLs.
				updater.performUpdate(localRepositories, bundleContext.getBundle().getVersion(), null);
				updateLogger.log("Update check complete.");
			} catch (Exception ex) {
				updateLogger.logError(ex.getMessage(), ex);
			}
		} else {
			for (URL url : localRepositories) {
				try {
					repoAdmin.addRepository(url);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Queues every resource in a single resolver so their dependencies resolve together. On
	 * failure, it reports only the requirements that no repository resource can satisfy.
	 */
	private void loadBundlesForResources(List<Resource> resources) {
		Resolver resolver = this.repoAdmin.resolver();
		for (Resource resource : resources) {
			osgiLogger.log(
					"resolving: " + resource.getSymbolicName() + " version=" + resource.getVersion().toString()
			);
			resolver.add(resource);
		}
		if (resolver.resolve(1)) {
			resolver.deploy(17);
		} else {
			for (Reason r : resolver.getUnsatisfiedRequirements()) {
				Requirement req = r.getRequirement();
				Resource[] found = repoAdmin.discoverResources(new Requirement[]{req});
				if (null == found || found.length == 0) {
					logError("\tunsatisfied requirement: " + r.getResource().getSymbolicName(), null);
					logError("\t\t " + req.getFilter(), null);
				}
			}
		}
	}

	/**
	 * For example, "ftp" gives the filter "(transport.type=ftp)" and picks the first match in
	 * sorted order.
	 */
	private Optional<Resource> findTransport(String transportType) {
		return findResourcesWithRequirement("core.transport", String.format("(transport.type=%s)", transportType))
				.stream()
				.findFirst();
	}

	private List<Resource> findArgumentEditorResources() {
		return findResourcesWithRequirement("core.api.argumentEditor", "(editor.type=*)");
	}

	/**
	 * Returns empty on any OS other than macOS, Linux or Windows, in which case no native
	 * resources are looked up.
	 */
	private Optional<String> osnameFilter() {
		String filter;
		if (SystemUtils.IS_OS_MAC) {
			filter = "(osname=macos)";
		} else if (SystemUtils.IS_OS_LINUX) {
			filter = "(osname=linux)";
		} else if (SystemUtils.IS_OS_WINDOWS) {
			filter = "(osname=windows)";
		} else {
			return Optional.empty();
		}
		return Optional.of(filter);
	}
	private List<Resource> findNativeMudhornResources() {
		Optional<String> filter = osnameFilter();
		return filter.map(s -> findResourcesWithRequirement("mudhorn.client.native", s)).
				orElseGet(List::of);
	}

	/**
	 * Returns an empty list when nothing matches. After sorting, a resource is kept only when its
	 * symbolic name differs from the one just before it. For example, names a, a, b become a, b,
	 * so duplicates drop out only where the comparator places them next to each other.
	 */
	private List<Resource> findResourcesWithRequirement(@Nonnull String name, @Nonnull String filter) {
		DataModelHelper helper = repoAdmin.getHelper();
		Requirement req = helper.requirement(name, filter);
		Requirement[] requirements = { req };
		Resource[] resources = repoAdmin.discoverResources(requirements);
		if (null == resources || resources.length == 0) {
			return Collections.emptyList();
		}

		if (resources.length > 1) {
			Arrays.sort(resources, MiscUtils.resourceComparator(true));
		}

		List<Resource> results = new ArrayList<>();
		String lastName = "";
		for (Resource resource : resources) {
			if (! resource.getSymbolicName().equals(lastName)) {
				results.add(resource);
				lastName = resource.getSymbolicName();
			}
		}
		return results;
	}

	/**
	 * With no version, the filter matches the name alone, for example "(symbolicname=x)".
	 * Otherwise it also requires that exact version, as in "(&(symbolicname=x)(version=1.0.0))".
	 * It throws when nothing matches and returns the first entry after sorting.
	 */
	private Resource findMaxResource(@Nonnull String symbolicName, @Nullable Version version) throws IllegalStateException, InvalidSyntaxException {
		String filter;

		if (null == version) {
			filter = "(symbolicname=" + symbolicName + ")";
		} else {
			filter = String.format(
					"(&(symbolicname=%s)(version=%s))",
					symbolicName, version
			);
		}

		Resource[] resources = repoAdmin.discoverResources(filter);
		if (null == resources || resources.length == 0) {
			throw new IllegalStateException("could not find a resource for symbolic name: " + symbolicName + " version: " + version);
		}

		if (resources.length > 1) {
			Arrays.sort(resources, MiscUtils.resourceComparator(true));
		}

		return resources[0];
	}

	private int runTransporterService(String[] argv, Properties props) throws Exception {
		ArrayList<Resource> resources = new ArrayList<>();

		Resource transporterResource = findMaxResource("com.apple.transporter.itmstransporter", null);
		resources.add(transporterResource);
		Version version = transporterResource.getVersion();

		// The resources bundle is pinned to the exact version of the main bundle, while the others
		// take whatever version findMaxResource ranks first.
		resources.add(findMaxResource("com.apple.transporter.resources", version));
		resources.add(findMaxResource("com.apple.transporter.softwaresupport", null));
		resources.add(findMaxResource("com.apple.transporter.core-transport", null));
		resources.add(findMaxResource("com.apple.transporter.software", null));

		// A comma-separated list of transport types. Each type that cannot be found is only logged
		// and does not stop the launch.
		String transports = props.getProperty("transports");
		if (null != transports) {
			String[] split = transports.split(",");
			for (String s : split) {
				Optional<Resource> optResource = findTransport(s);
				if (optResource.isPresent()) {
					resources.add(optResource.get());
				} else {
					logInfo("Could not find transport type: " + s);
				}
			}
		}

		resources.addAll(findArgumentEditorResources());
		resources.addAll(findNativeMudhornResources());

		loadBundlesForResources(resources);
		// Forwarding continues while the service runs only when debugComponents is set.
		if (!Boolean.getBoolean("debugComponents")) {
			// stop forwarding OSGi log entries before the service runs
			removeOSGiLogging();
		}
		return runService(argv, props, "com.apple.transporter.osgi.TransporterService", "iTMSTransporter");
	}

	/**
	 * Calls the first service reference after sorting, looked up by interface name. It tries
	 * start(String[], String, Properties), then start(String[], String), then run(String[]),
	 * passing the version of the service's bundle to the start variants. An Integer result is
	 * returned as is, and anything else gives 0, including when none of the three methods exists.
	 * A missing service or any exception gives 1.
	 */
	private int runService(String[] argv, Properties props, String interfaceName, String displayServiceName) {
		try {
			ServiceReference<?>[] serviceReferences = bundleContext.getServiceReferences(interfaceName, null);
			if (null != serviceReferences && serviceReferences.length != 0) {
				if (serviceReferences.length > 1) {
					Arrays.sort(serviceReferences, MiscUtils.serviceReferenceComparator(true));
				}

				ServiceReference<?> serviceReference = serviceReferences[0];
				Object transporterService = bundleContext.getService(serviceReference);
				bundleContext.ungetService(serviceReference);

				Object result = null;
				Method startMethod;
				boolean failed = false;

				try {
					startMethod = transporterService.getClass().getMethod("start", String[].class, String.class, Properties.class);
					String v = serviceReference.getBundle().getVersion().toString();
					result = startMethod.invoke(transporterService, argv, v, props);
				} catch (NoSuchMethodException nsmx) {
					failed = true;
				}

				if (failed) {
					try {
						startMethod = transporterService.getClass().getMethod("start", String[].class, String.class);
						String v = serviceReference.getBundle().getVersion().toString();
						result = startMethod.invoke(transporterService, argv, v);
						failed = false;
					} catch (NoSuchMethodException ignore) { }
				}

				if (failed) {
					try {
						Method runMethod = transporterService.getClass().getMethod("run", String[].class);
						// Casting to Object passes the array as the single parameter instead of
						// spreading it as varargs.
						result = runMethod.invoke(transporterService, (Object) argv);
					} catch (NoSuchMethodException ignore) { }
				}

				if (result instanceof Integer) {
					return ((Integer) result).intValue();
				}
				return 0;
			}
			logError("could not find the service with interface (" + interfaceName +")", null);
			return 1;
		} catch (InvocationTargetException ite) {
			// The exception thrown by the invoked method is logged in place of the reflection
			// wrapper, when there is one.
			Throwable exceptionToLog = ite.getCause();
			if (null == exceptionToLog) {
				exceptionToLog = ite;
			}
			logError("An error occurred while trying to start the " + displayServiceName, exceptionToLog);
		} catch (Exception re) {
			logError("An error occurred while trying to start the " + displayServiceName, re);
		}
		return 1;
	}

	/**
	 * Prefers updateLogger, then osgiLogger, using whichever is present and enabled first, and
	 * falls back to stderr.
	 */
	private void logInfo(String message) {
		if (null != updateLogger && updateLogger.isLoggingEnabled()) {
			updateLogger.log(message);
		} else if (null != osgiLogger && osgiLogger.isLoggingEnabled()) {
			osgiLogger.log(message);
		} else {
			System.err.println(message);
		}
	}

	/**
	 * Uses the same fallback order as logInfo. On stderr, the stack trace is printed only when an
	 * exception is given.
	 */
	private void logError(String message, Throwable ex) {
		if (null != updateLogger && updateLogger.isLoggingEnabled()) {
			updateLogger.logError(message, ex);
		} else if (null != osgiLogger && osgiLogger.isLoggingEnabled()) {
			osgiLogger.logError(message, ex);
		} else {
			System.err.println(message);
			if (null != ex) {
				ex.printStackTrace(System.err);
			}
		}
	}
}
