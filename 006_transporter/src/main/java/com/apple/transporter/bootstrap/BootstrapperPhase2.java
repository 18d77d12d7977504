package com.apple.transporter.bootstrap;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.api.Startable;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.osgi.Version;
import com.apple.transporter.launcher.util.osgi.VersionRange;
import com.apple.transporter.launcher.util.osgi.manifest.Clause;
import com.apple.transporter.launcher.util.osgi.manifest.Parser;
import com.apple.transporter.misc.BootstrapLogger;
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
	private String[] argv;
	private Properties props;
	private LaunchLogger logger;
	
	public BootstrapperPhase2() {}

	/**
	 * Removes only the first -enableOSGiLogging (matched case-insensitively) and turns it into a
	 * system property, so the starter never sees it; other copies pass through.
	 */
	private String[] computeLoggingEnabled(final String[] originalArgs) {
		int argToDelete = -1;
		for (int i=0; i < originalArgs.length; i++) {
			if (originalArgs[i].equalsIgnoreCase("-enableOSGiLogging")) {
				System.setProperty("enableOSGiLogging", Boolean.TRUE.toString());
				argToDelete = i;
				break;
			}
		}
		
		// With no flag the caller's array is returned as is, not copied.
		if (argToDelete < 0) return originalArgs;
		
		// Example: {"-a","-enableOSGiLogging","-b"} gives {"-a","-b"}; later elements shift down
		// by one.
		final String[] modifiedArgs = new String[originalArgs.length - 1];
		for (int i=0; i < originalArgs.length; i++) {
			if (i < argToDelete) {
				modifiedArgs[i] = originalArgs[i];
			} else if (i > argToDelete) {
				modifiedArgs[i-1] = originalArgs[i];
			}
		}
		
		return modifiedArgs;
	}
	
	@Override
	public int start(final String[] argv, final Properties props) throws Exception {
		// The flag must be removed before argv is stored, because runStartable hands these same
		// args to the starter.
		this.argv = computeLoggingEnabled(argv);
		this.props = props;

		this.logger = new BootstrapLogger();
		// Published through a static field so BootstrapUtil can log; it must be set before
		// setupCacheFolder and the purges run.
		BootstrapUtil.BOOTSTRAP_LOGGER = this.logger;

		int exitStatus = 0;

		// Made outside the try, so if cleanup or lock creation fails here there is nothing to
		// purge.
		Pair<File, File> cacheFolderPair = setupCacheFolder();
		try {
			Map<String,String> configProperties = new HashMap<String,String>();
			configProperties.put("org.osgi.framework.storage", cacheFolderPair.left.getAbsolutePath());
			Properties osgiUserProperties = BootstrapUtil.loadProperties(getClass(), "osgi-user.properties");
			String bootDelegationPackages = osgiUserProperties.getProperty("org.osgi.framework.bootdelegation");
			// Blank values are left out so the framework keeps its own defaults and does not get
			// an empty package list.
			if (null != bootDelegationPackages && !bootDelegationPackages.trim().isEmpty())
				configProperties.put("org.osgi.framework.bootdelegation", bootDelegationPackages);
			String systemPackagesExtra = osgiUserProperties.getProperty("org.osgi.framework.system.packages.extra");
			if (null != systemPackagesExtra && !systemPackagesExtra.trim().isEmpty())
				configProperties.put("org.osgi.framework.system.packages.extra", systemPackagesExtra);
			Framework framework = OSGiUtils.makeFramework(configProperties);
			
			// initialize the framework, but don't start it yet
			framework.init();
			logger.log("OSGi framework initialized", null);
			
			// start the framework
			framework.start();			
			BundleContext context = framework.getBundleContext();
			
			// register all bootstrapper services with the framework
			registerBootstrapperServices(context);
			
			String frameworkSymbolicName = context.getBundle().getSymbolicName();
			// The symbolic name may carry directives after ';' (e.g. "x;singleton:=true"); only
			// the name part is logged.
			String[] components = frameworkSymbolicName.split(";");
			frameworkSymbolicName = components[0].trim();
			Version frameworkVersion = new Version(context.getBundle().getVersion().toString());
			logger.log("Started OSGi Framework: "+frameworkSymbolicName+" version: "+frameworkVersion, null);

			try {
				// put in all bootstrap.bundles.**** components
				logger.log("*** Phase II - bootstrap.bundles ***");
				bootstrapBundles(context);
				logger.log("*** Phase II - end bootstrap.bundles ***");
				
				// find and start the starter component of the transport OSGi service
				exitStatus = runStarter(context);
			} finally {
				logger.log("Stopping OSGi Framework: "+frameworkSymbolicName, null);
				// waitForStop is bounded at five seconds; if the framework has not stopped by then
				// the cache purge below runs anyway.
				framework.stop();
				framework.waitForStop(5000);
				logger.log("Stopped OSGi Framework: "+frameworkSymbolicName, null);
			}
		} finally {
			// The lock file is purged before the folder so CacheCleaner treats a leftover folder
			// as a dangling one.
			BootstrapUtil.purgeFile(cacheFolderPair.right);
			BootstrapUtil.purgeFile(cacheFolderPair.left);
			// A folder that survives the purge gets a .delete marker, so the next CacheCleaner run
			// retries it however young it is.
			if (cacheFolderPair.left.exists()) {
				// we did not completely purge the cache.  mark it for deletion on the next run of the bootstrapper
				File deleteFile = new File(cacheFolderPair.left.getParentFile(), cacheFolderPair.left.getName() + ".delete");
				writeCacheFolderMarkerFile(deleteFile);
			}
		}
		
		return exitStatus;
	}
	
	/**
	 * Chooses the folder the framework uses to cache its state in.
	 * It uses the standard config folder from localConfigHome and places the cache data under "osgi-cache".
	 * Old cache folders are cleaned up first.
	 * The return of this method is a Pair of File objects<br/>
	 * <li/> left - new folder meant to hold our cache data.
	 * <li/> right - lock marker file located just next to the new cache folder.
	 * 
	 * @return a pair tuple where the left item is the new cache folder and the right item is its lock marker file.
	 */
	private Pair<File, File> setupCacheFolder() {
		// find local config home
		final File localConfigHome = FileUtil.localConfigHome();
		final String cacheFolderRoot = localConfigHome + File.separator + "osgi-cache";
		
		File cacheFolderRootFile = new File(cacheFolderRoot);

		// clean up the cache first before anything
		CacheCleaner cacheCleaner = new CacheCleaner(cacheFolderRootFile);
		cacheCleaner.clean();
		
		// A fresh random folder each run lets several bootstrapper processes share osgi-cache
		// without clashing.
		String cacheFolderUUID = UUID.randomUUID().toString().toLowerCase();
		File cacheFolderFile = new File(cacheFolderRootFile, cacheFolderUUID);
		File cacheLockFile = writeCacheFolderMarkerFile(new File(cacheFolderRootFile, cacheFolderUUID + ".lock"));
		return Pair.of(cacheFolderFile, cacheLockFile);
	}
	
	/**
	 * Best effort: the marker is written only if absent, and a write failure is swallowed; the
	 * File is returned either way.
	 */
	private File writeCacheFolderMarkerFile(File file) {
		if (!file.exists()) {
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
	
	/**
	 * Registers the bootstrap logger as a service with the framework
	 *
	 * @param context
	 */
	private void registerBootstrapperServices(BundleContext context) {
		Hashtable<String, Object> loggerProps = new Hashtable<String, Object>();
		loggerProps.put("bootstrap", Boolean.TRUE);
		context.registerService(LaunchLogger.class, logger, loggerProps);
	}
	
	/**
	 * In this method, we install and start all the bundles listed in bootstrap.bundles[ID]
	 *
	 * @param context
	 * @throws BundleException
	 * @throws BundleNotFoundException
	 * @throws MalformedURLException
	 */
	private void bootstrapBundles(BundleContext context) throws BundleException, BundleNotFoundException, MalformedURLException {
		final List<String> bootstrapKeys = new ArrayList<String>();
		
		// Non-String keys are ignored, and so are keys outside the bootstrap.bundles. prefix.
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			Object key = entry.getKey();
			if (key instanceof String) {
				String k = (String)key;
				
				if (k.startsWith("bootstrap.bundles.")) {
					bootstrapKeys.add(k);
				}
			}
		}
		
		if (bootstrapKeys.isEmpty()) throw new IllegalStateException("bootstrap.bundles cannot be empty");
		
		// Keys are sorted as strings, so install order follows lexical key order (".10" sorts
		// before ".2").
		Collections.sort(bootstrapKeys);
		
		final Map<String, Integer> symbolicNameMap = new HashMap<String, Integer>();
		final List<BundleLocationInfo> results = new ArrayList<BundleLocationInfo>();
		
		for (String key : bootstrapKeys) {
			// Keys ending in .FWK are skipped here and never installed by this method.
			if (key.endsWith(".FWK")) continue;
			String header = (String)props.get(key);
			Clause[] bundleClauses = Parser.parseHeader(header);
			
			for (Clause c : bundleClauses) {
				String symbolicName = c.getName();
				String v = c.getAttribute("version");
				VersionRange versionRange = VersionRange.parse(v);
				
				// search the bootstrap locations for bundles
				SpecificBundleFinder finder = new SpecificBundleFinder(symbolicName, null, versionRange);
				// The finder shares symbolicNameMap across all clauses and keys.
				List<BundleLocationInfo> bundles = finder.locateBundles(symbolicNameMap);
				// A clause that matches no bundle fails the whole bootstrap.
				if (bundles.isEmpty()) throw new BundleNotFoundException(symbolicName, versionRange);
				
				// sort the located bundles before adding them
				Collections.sort(bundles);
				results.addAll(bundles);
			}
		}
		
		// install bundles
		BundleLocationInfo lastBundleInfo = null;
		for (final BundleLocationInfo bundleInfo : results) {
			// Only the previous entry is compared, so an equivalent duplicate is skipped only when
			// it sits right after its twin.
			if (bundleInfo.isEquivalentTo(lastBundleInfo)) {
				logger.log("\tskipping equivalent bundle " + bundleInfo.symbolicName + ":" + bundleInfo.version + " @ " + bundleInfo.path, null);
				continue; // equivalent bundle already installed
			}

			lastBundleInfo = bundleInfo;
			
			try {
				Bundle bundle = context.installBundle(bundleInfo.getURL().toString());
				bundleInfo.setBundle(bundle);
				logger.log("\tinstalled bundle " + bundleInfo.symbolicName + ":" + bundleInfo.version + " @ " + bundleInfo.path + "[" + bundle.getBundleId() + "]", null);
			} catch (BundleException bx) {
				logger.log("\tattempted to install bundle " + bundleInfo.symbolicName + ":" + bundleInfo.version + " @ " + bundleInfo.path, null);
				throw bx;
			}
		}
		
		// start bundles
		for (final BundleLocationInfo bundleInfo : results) {
			Bundle bundle = bundleInfo.getBundle();
			// Skipped equivalents never got a Bundle set and are passed over.
			if (null == bundle) continue;

			try {
				bundle.start();
				logger.log("\tstarted bundle " + bundle, null);
			} catch (BundleException bx) {
				logger.log("\tattempted to start bundle " + bundle, bx);
				throw bx;
			}
		}
	}
	
	/**
	 * Having started all required bundles, find a starter for the bootstrapper.
	 * 
	 * @param context
	 * @throws Exception 
	 */
	private int runStarter(BundleContext context) throws Exception {
		try {
			String filter = "(component.name=com.apple.transporter.starter)";
			ServiceReference<?>[] serviceReferences = context.getServiceReferences(Startable.class.getName(), "(component.name=com.apple.transporter.starter)");
			if (null == serviceReferences || 0 == serviceReferences.length)
				throw new IllegalStateException("could not find startable service using: " + filter);
			
			// A single match is run directly; sorting is only needed when there are several.
			if (1 == serviceReferences.length) return runStartable(context, serviceReferences[0]);
			
			// multiple starters: order by symbolic name, then by descending version, and pick the first
			List<ServiceReference<?>> sr2 = Arrays.asList(serviceReferences);
			Collections.sort(sr2, new Comparator<ServiceReference<?>>() {
				@Override
				public int compare(ServiceReference<?> r1, ServiceReference<?> r2) {
					Bundle b1 = r1.getBundle();
					Bundle b2 = r2.getBundle();
					
					int nameResult = b1.getSymbolicName().compareTo(b2.getSymbolicName());
					if (0 != nameResult) return nameResult;
					
					// version
					return -1 * b1.getVersion().compareTo(b2.getVersion());
				}
			});
			
			return runStartable(context, sr2.get(0));
		} catch (InvalidSyntaxException e) {
			// The filter is a fixed literal, so a syntax error here is not expected.
			throw new IllegalStateException("Should have never gotten here", e);
		}		
	}
	
	/**
	 * Service reference has been retrieved.  Now run it and get out of here when it has completed.
	 * 
	 * @param context
	 * @param startableServiceReference
	 * @throws Exception
	 */
	private int runStartable(BundleContext context, ServiceReference<?> startableServiceReference) throws Exception {
		try {
			Object startable = context.getService(startableServiceReference);
			if (null == startable) throw new IllegalStateException("could not obtain the startable object");
			
			Class<?> klass = startable.getClass();
			// Called through reflection because the service object may come from another class
			// loader, where a cast to Startable could fail.
			Method method = klass.getMethod("start", new Class<?>[] { String[].class, Properties.class });
			
			Object result =  method.invoke(startable, new Object[] { this.argv, this.props });
			
			// A result that is not an Integer, including null, becomes exit status 0.
			return result instanceof Integer ? (Integer)result : 0;
		} finally {
			// Always released, even when start throws.
			context.ungetService(startableServiceReference);
		}
	}
}
