/*
 * Runs the first bootstrap phase. It checks the Java runtime, loads properties when none were
 * supplied, cleans the arguments and fixes the data center host. It then downloads the bundles
 * named by bootstrap properties and hands off to BootstrapperPhase2. bootstrap(String[]) runs
 * these steps in that order, and logger, props and dataCenter are fields shared between them. The
 * handoff builds a class loader through BootstrapHelper and adds the class-path bundles to it.
 * When that loader differs from the current context loader, phase 2 runs reflectively inside it.
 */
package com.apple.transporter.bootstrap;

import com.apple.transporter.launcher.api.Bootstrappable;
import com.apple.transporter.launcher.util.ApplicationUtils;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.launcher.osgi.VersionRange;
import com.apple.transporter.launcher.osgi.manifest.Clause;
import com.apple.transporter.launcher.osgi.manifest.Parser;
import com.apple.transporter.misc.BundleLocationInfo;
import com.apple.transporter.misc.RemoteBundleRepository;
import com.apple.transporter.misc.SpecificBundleFinder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BootstrapperPhase1 implements Bootstrappable {

	public Properties getProperties() {

		return this.props;
	}

	/**
	 * Copies the properties into system properties as well as keeping them; the assert only fires
	 * with assertions enabled.
	 */
	@Override
	public void setProperties(Properties props) {
		assert null != props;
		BootstrapUtil.setSystemPropsFromProps(props);
		this.props = props;
	}

	protected void loadProperties() throws IOException {
		setProperties(BootstrapUtil.loadProperties(getClass(), "osgibootstrapper.properties"));

	}

	@Override
	public int bootstrap(String[] argv, Properties props) throws Exception {
		setProperties(props);
		return bootstrap(argv);
	}

	@Override
	public int bootstrap(String[] inputArgv) throws Exception {
		// Boolean.getBoolean reads the system property enableOSGiLogging, true only for the text
		// true in any case.
		this.enableOSGiLogging = Boolean.getBoolean("enableOSGiLogging");
		try {
			ApplicationUtils.checkJavaRuntimeCompatibility();
		} catch (UnsupportedOperationException uox) {
            // On a first call logger is still null, so the message goes to standard error.
            if (null == logger) {
            	System.err.println(uox.getMessage());
            } else {
            	logger.logError(uox.getMessage(), null);        	
            }
			System.exit(1);
		}

		if (!RuntimeUtils.isJava18OrBetter()) {
			throw new UnsupportedOperationException("BootstrapperPhase1 requires java 8+");
		}
		
		if (null == logger) {
			logger = new com.apple.transporter.misc.BootstrapLogger();
		}
		
		// Properties passed through bootstrap(argv, props) take precedence; otherwise
		// osgibootstrapper.properties is read beside this class.
		if (null == this.props) {
			loadProperties();
		}

		this.argv = BootstrapUtil.checkAndCleanArguments(inputArgv);

		preParseDataCenterArgs(argv);
		
		preflight();

		List<BundleLocationInfo> classPathBundles = downloadNeededBundles();

		return startOSGiFramework(classPathBundles);
	}
	
	/**
	 * An earlier DataCenter.static.content value fixes dataCenter and skips argument parsing;
	 * otherwise the last -DDataCenters= and -DignoreDataCenters= arguments, matched ignoring case,
	 * are handed on.
	 */
	private void preParseDataCenterArgs(String[] argv) {
		String dataCenters = System.getProperty("DataCenters");
		if (null != dataCenters && !dataCenters.isEmpty() && enableOSGiLogging) {
			String setBy = System.getProperty("DataCenters.setBy");
			logger.log("The DataCenters property was already set to: " + dataCenters + " by: " + setBy);
		}
		
		String dataCenterStaticContent = System.getProperty("DataCenter.static.content");
		if (null != dataCenterStaticContent && !dataCenterStaticContent.isEmpty()) {
			dataCenter = dataCenterStaticContent;
			if (enableOSGiLogging) {
				String setBy = System.getProperty("DataCenter.static.content.setBy");
				logger.log("The DataCenter.static.content property was already set to: " + dataCenterStaticContent + " by: " + setBy);
			}
		}
		
		if (null != dataCenter) {
			return;
		}
		
		String optDataCenters = null;
		String optIgnoreDataCenters = null;
		for (String arg: argv) {
			String lcArg = arg.toLowerCase();
			if (lcArg.startsWith("-ddatacenters=")) {
				optDataCenters = arg;
			} else if (lcArg.startsWith("-dignoredatacenters=")) {
				optIgnoreDataCenters = arg;
			}
		}
		
		processDataCentersInfo(optDataCenters, optIgnoreDataCenters);
	}
	
	/**
	 * Example: -DDataCenters=a, ,b, gives a and b, sets DataCenters to a,b and picks one at
	 * random; a value with a second = sign or a blank value ends the JVM with status 1, and with
	 * no list the default host is used and an ignore flag only draws a warning.
	 */
	private void processDataCentersInfo(String optDataCenters, String optIgnoreDataCenters) {
		boolean ignoreDataCenters = false;
		if (optIgnoreDataCenters != null) {
			ignoreDataCenters = optIgnoreDataCenters.toLowerCase().contains("=true");
		}

		List<String> dataCenters = new ArrayList<>();
		if (optDataCenters != null) {
			String[] propSplit = optDataCenters.split("=");
			if (propSplit.length != 2) {
				logger.logError("The -DDataCenters property is set incorrectly: " + optDataCenters, null);
				logger.logError("Exiting iTMSTransporter", null);
				System.exit(1);
			}
			
			if (propSplit[1].trim().isEmpty()) {
				logger.logError("The -DDataCenters property is set incorrectly. It cannot be blank.", null);
				logger.logError("Exiting iTMSTransporter", null);
				System.exit(1);
			}
			
			String[] dataCentersSplit = propSplit[1].split(",");
			for (String dc: dataCentersSplit) {
				// this basic check skips empty entries like ",ent1,ente2," or ",,,"
				dc = dc.trim();
				if (!dc.isEmpty()) {
					dataCenters.add(dc);
				}
			}
		}
		
		if (dataCenters.isEmpty()) {
			dataCenter = "contentdelivery.itunes.apple.com";
			if (ignoreDataCenters) {
				logger.logError("WARN: -DignoreDataCenter property is not valid without -DDataCenters, ignoring this property", null);
			}
		} else {
			StringBuilder sb = new StringBuilder();
			Iterator<String> it = dataCenters.iterator();
			while (it.hasNext()) {
				sb.append(it.next());
				if (it.hasNext()) {
					sb.append(',');
				} 
			}
			
			String dcProperty = sb.toString();
			System.setProperty("DataCenters", dcProperty);
			System.setProperty("DataCenters.ignore", String.valueOf(ignoreDataCenters));
			System.setProperty("DataCenters.setBy", "bootstrapper");
			if (enableOSGiLogging) {
				logger.log("Setting property: DataCenters to: " + dcProperty);
				logger.log("Setting property: DataCenters.ignore to: " + ignoreDataCenters);
			}
			
			// The random host is published as DataCenter.static.content, so a later pass through
			// preParseDataCenterArgs in this JVM reuses it.
			Collections.shuffle(dataCenters);
			// pick a random dataCenter
			dataCenter = dataCenters.get(0); 
			System.setProperty("DataCenter.static.content", dataCenter);
			System.setProperty("DataCenter.static.content.setBy", "bootstrapper");			
		}
		
		if (enableOSGiLogging) {
			logger.log("Setting property DataCenter to: " + dataCenter);
		}	

	}

	/**
	 * Computes a temp path when there is no local config home; the path stays local to this
	 * method.
	 */
	public void preflight() throws Exception {
		File localConfigHome = FileUtil.localConfigHome();
		if (localConfigHome == null) {
			localConfigHome = File.createTempFile("itmstransporter_", null);
			localConfigHome.delete();
		}
	}

	/**
	 * Gathers bootstrap.bundles.* and bootstrap.classpath.* keys, each holding a manifest-style
	 * header whose clauses give a symbolic name and version attribute; missing bundles are
	 * downloaded, and only those from classpath keys are returned, sorted.
	 */
	private List<BundleLocationInfo> downloadNeededBundles() throws IOException, BundleNotFoundException {
		final List<BundleLocationInfo> classPathBundles = new ArrayList<>();

		final List<String> bootstrapKeys = new ArrayList<String>();
		for (Map.Entry<Object, Object> entry : this.props.entrySet()) {
			Object key = entry.getKey();
			if (key instanceof String) {
				String k = (String) key;
				if (k.startsWith("bootstrap.bundles.") || k.startsWith("bootstrap.classpath.")) {
					bootstrapKeys.add(k);
				}
			}
		}

		if (bootstrapKeys.isEmpty()) {
			throw new IllegalStateException("bootstrap.bundles cannot be empty");
		}

		// Sorting the keys makes bundles be processed in a fixed order.
		Collections.sort(bootstrapKeys);

		final RemoteBundleRepository bundleRepository = new RemoteBundleRepository(this.logger, this.dataCenter);
		bundleRepository.loadResourcesFromRepository();

		// The same map is passed to every lookup in this method.
		final Map<String, Integer> symbolicNameMap = new HashMap<String, Integer>();
		File obrRootDir = Files.createDirectories(new File(FileUtil.localConfigHome(), "obr").toPath()).toFile();
		// Downloads go to a fresh scratch directory under obr; if delete fails in finally,
		// deletion is deferred to JVM exit.
		File scratchDir = Files.createTempDirectory(obrRootDir.toPath(), "bootstrap-scratch").toFile();
		try {
			for (String key : bootstrapKeys) {
				String header = (String) this.props.get(key);
				Clause[] bundleClauses = Parser.parseHeader(header);
				for (Clause c : bundleClauses) {

					String symbolicName = c.getName();
					VersionRange versionRange = VersionRange.parse(c.getAttribute("version"));

					final SpecificBundleFinder finder = new SpecificBundleFinder(symbolicName, null, versionRange);
					List<BundleLocationInfo> bundles = finder.locateBundles(symbolicNameMap);
					if (bundles.isEmpty()) {

						// we had better download it.
						File file = bundleRepository.downloadResource(symbolicName, versionRange, scratchDir,
								obrRootDir);
						// A null file means the repository had no match for the name and range, so
						// the bundle cannot be obtained.
						if (null == file) {
							throw new BundleNotFoundException(symbolicName, versionRange);
						}
						bundles = finder.locateBundles(symbolicNameMap);
					}

					if (key.startsWith("bootstrap.classpath.")) {
						classPathBundles.addAll(bundles);
					}
				}
			}

			if (!classPathBundles.isEmpty()) {
				Collections.sort(classPathBundles);
			}
			return classPathBundles;
		} finally {
			if (!scratchDir.delete()) {
				scratchDir.deleteOnExit();
			}
		}
	}

	public int startOSGiFramework(List<BundleLocationInfo> classPathBundles) throws Exception {
		// The context class loader is restored in finally, whichever branch runs.
		ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			List<String> exports = new ArrayList<>();
			BootstrapHelper helper = new BootstrapHelper(this.argv, getProperties());
			ClassLoader classLoader = helper.setupClassLoader(this.getClass());
			try {
				// addURL is looked up by reflection since the helper may return any loader type;
				// without it no bundles are added and the trace is printed. Only the first bundle
				// per symbolic name in sorted order is added, and its Export-Package header is
				// collected for phase 2.
				Method addMethod = classLoader.getClass().getMethod("addURL", URL.class);
				Set<String> alreadyLoaded = new HashSet<>();
				for (BundleLocationInfo bl : classPathBundles) {
					if (!alreadyLoaded.contains(bl.symbolicName)) {
						addMethod.invoke(classLoader, bl.getURL());
						alreadyLoaded.add(bl.symbolicName);
						String export = bl.manifest.getMainAttributes().getValue("Export-Package");
						if (null != export) {
							exports.add(export);
						}
					}
				}
			} catch (NoSuchMethodException nsmx) {
				nsmx.printStackTrace();
			}
			// If the helper kept the current loader, phase 2 runs directly; otherwise it is loaded
			// by name through the new loader, which becomes the context loader, and is driven by
			// reflection, with a non-Integer result reported as 0.
			if (classLoader == saveClassLoader) {
				BootstrapperPhase2 phase2 = new BootstrapperPhase2();
				phase2.setExports(exports);
				return phase2.start(this.argv, this.props);
			} else {
				Thread.currentThread().setContextClassLoader(classLoader);
				Class<?> klass = classLoader.loadClass(BootstrapperPhase2.class.getName());
				Method setExports = klass.getMethod("setExports", List.class);
				Method method = klass.getMethod("start", String[].class, Properties.class);
				Object phase2 = klass.getDeclaredConstructor().newInstance();
				setExports.invoke(phase2, exports);
				Object result = method.invoke(phase2, this.argv, this.props);
				if (!(result instanceof Integer)) {
					return 0;
				} else {
					return (Integer) result;
				}
			}
		} finally {
			Thread.currentThread().setContextClassLoader(saveClassLoader);
		}
	}
	private Properties props;
	private String[] argv;
	private com.apple.transporter.misc.BootstrapLogger logger;
	private boolean enableOSGiLogging;
	/**
	 * Host chosen by preParseDataCenterArgs and passed to RemoteBundleRepository.
	 */
	private String dataCenter;
}
