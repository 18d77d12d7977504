/*
 * Starts an embedded OSGi framework with its own per-run cache folder, gathers bundle jars from
 * the installation and from versioned local folders, installs and starts them, then calls an
 * updater service and the main run service through reflection and exits the JVM with the run
 * service's result. bootstrap drives the whole sequence: it applies the ignore and per-OS rules
 * from the supplied properties, and it moves local bundle folders into a <version>/<jre
 * string>/bundles.<timestamp> layout both before and after the run. The instance fields carry
 * state between these steps: the version from setVersionToRun, the ignore lists, the installed
 * bundles that are later started and stopped, and a cached base install version. setLogger and
 * setVersionToRun take effect only if called before bootstrap, which ends in System.exit.
 */
package com.apple.transporter.osgi;

import com.apple.transporter.bootstrap.BootstrapHelper;
import com.apple.transporter.bootstrap.CacheCleaner;
import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.util.ConfigurationUtil;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.osgi.VersionRange;
import com.apple.transporter.misc.BootstrapLogger;
import com.apple.transporter.misc.BundleDirectoryFinder;
import com.apple.transporter.misc.BundleLocationInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class OSGiBootstrapper {
	/**
	 * Formatter pattern that applies one time value to every conversion: year, month, day, hour,
	 * minute, second and millisecond. The result is a 17-digit string, so folder names built from
	 * it sort in time order when compared as text.
	 */
	private static final String TimestampFormat = "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL";

	/**
	 * Replaced with a BootstrapLogger in computeLoggingEnabled if still null, so every log call
	 * made after bootstrap starts has a logger.
	 */
	private LaunchLogger logger;

	/**
	 * Filled in install order, regular bundles first and fragments after them; bootstrap walks it
	 * to start non-fragments and later to stop them.
	 */
	private List<BundleLocationInfo> installedBundles = new ArrayList<>();
		/**
		 * Cache for getBaseInstallVersion: null means not yet computed, and "Unknown" means every
		 * lookup failed.
		 */
		private String baseInstallVersion;
		/**
		 * Assigned from bootstrap's argument only when still null; it holds the ignore-bundles,
		 * os.aliases, os.maxVersion and bootstrapper.version entries.
		 */
		private Properties properties;
		/**
		 * Path suffixes that are skipped only when the previous kept bundle has the same symbolic
		 * name; see shouldSkipBundle.
		 */
		private List<String> ignoreBundles = new ArrayList<>();
		/**
		 * Path suffixes that are always skipped, whatever bundle came before.
		 */
		private List<String> forceIgnoreBundles = new ArrayList<>();
		/**
		 * Random name for this run's framework storage folder and its ".lock" and ".delete" marker
		 * files, so concurrent runs do not share a cache.
		 */
		private final String cacheFolderUUID = UUID.randomUUID().toString().toLowerCase();
	/**
	 * Set through setVersionToRun; it selects the ignore rules, the versioned bundle folders and
	 * the version-limit checks on the support bundles.
	 */
	private Version versionToRun;
	/**
	 * argv with the first -enableOSGiLogging flag removed, set by computeLoggingEnabled and then
	 * used by bootstrap instead of the raw arguments.
	 */
	private String[] filteredArgv;

	/**
	 * Prefix that makes the framework install a jar from its place on disk instead of copying it;
	 * FilenameComparator strips exactly this many characters.
	 */
	private static final String OsgiFileReference = "reference:file:";

	public OSGiBootstrapper() {
	}

	/**
	 * Only has an effect before bootstrap; otherwise computeLoggingEnabled installs a
	 * BootstrapLogger.
	 */
	public void setLogger(LaunchLogger logger) {
		this.logger = logger;
	}
		
	/**
	 * Parsing is left to Version, so a malformed string fails here rather than later in bootstrap.
	 */
	public void setVersionToRun(String versionToRunString) {
		this.versionToRun = new Version(versionToRunString);
	}
		
	/**
	 * Scans every property key that starts with "ignore-bundles" or "force-ignore-bundles" and,
	 * when the range written after the prefix contains ver, appends that key's comma-separated
	 * entries to the matching list. A "force-ignore-bundles..." key does not start with
	 * "ignore-bundles", so it is only ever matched by the second prefix.
	 */
	private void computeBundlesToIgnore(Version ver) {
		String[] prefixes = { "ignore-bundles", "force-ignore-bundles" };
		for (Object k : properties.keySet()) {
			if (k instanceof String) {
				String key = (String)k;
				for (String prefix : prefixes) {
					if (key.startsWith(prefix)) {
						// Skips the prefix and one separator character, so a key written as the
						// prefix, a separator, then a range hands VersionRange.parse only the
						// range text.
						String vrange = key.substring(prefix.length() + 1);
						VersionRange rangeToBlock = VersionRange.parse(vrange);
						if (rangeToBlock.isInRange(ver)) {
							String bundleList = properties.getProperty(key, "");
							// Blank entries are dropped, so a value such as "a.jar, ,b.jar" adds
							// just "a.jar" and "b.jar".
							List<String> targetList = prefix.startsWith("force-") ? forceIgnoreBundles : ignoreBundles;
							for (String bundle : bundleList.split(",")) {
								bundle = bundle.trim();
								if (!bundle.isEmpty()) {
									targetList.add(bundle);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Decides on a single sorted bundle, given the last bundle that was kept; this works because
	 * bundleLocations sorts the list, which puts equivalent entries next to each other. The v
	 * parameter is not read.
	 */
	private boolean shouldSkipBundle(Version v, BundleLocationInfo bi, BundleLocationInfo lastBundleInfo) {
		// Duplicate check comes first, so an exact repeat is reported as a duplicate even if it
		// also matches an ignore suffix.
		if (null != lastBundleInfo && lastBundleInfo.isEquivalentTo(bi)) {
			log("Skipping duplicate bundle: " + bi.symbolicName + " " + bi.version + " " + bi.path, null);
			return true;
		}
		// Suffix match against the full "reference:file:" path, so an entry such as "foo.jar" also
		// matches "xfoo.jar".
		for (String ib : forceIgnoreBundles) {
			if (bi.path.endsWith(ib)) {
				log("Force ignoring bundle: " + bi.path, null);
				return true;
			}		
		}
		// Plain ignore entries apply only when the bundle shares its symbolic name with the
		// previous kept bundle, so the first bundle of a name is never dropped by this rule.
		for (String ib : ignoreBundles) {
			if (bi.path.endsWith(ib) && null != lastBundleInfo && bi.symbolicName.equals(lastBundleInfo.symbolicName)) {
				log("Ignoring bundle: " + bi.path, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the first argument equal to -enableOSGiLogging, ignoring case, sets the matching
	 * system property and removes that one argument. Example: {"-a", "-ENABLEOSGILOGGING", "-b"}
	 * becomes {"-a", "-b"}; a second occurrence would stay in the array.
	 */
	private void computeLoggingEnabled(String[] argv) {
		// determine if OSGi logging is enabled
		int argToDelete = -1;
		for (int i = 0; i < argv.length; i++) {
			if (argv[i].equalsIgnoreCase("-enableOSGiLogging")) {
				System.setProperty("enableOSGiLogging", Boolean.TRUE.toString());
				argToDelete = i;
				break;
			}
		}
		
		// Copies around the removed index: items before it keep their index and items after it
		// move down one, so the new array is exactly one shorter.
		if (argToDelete >= 0) {
			String[] args = new String[argv.length - 1];
			for (int i = 0; i < argv.length; i++) {
				if (i < argToDelete) {
					args[i] = argv[i];
				}
				else if (i > argToDelete) {
					args[i-1] = argv[i];
				}
			}
			argv = args;
		}
		
		// Stored in a field because the reassignment of argv above is not visible to the caller.
		filteredArgv = argv;
		if (null == logger) {
			this.logger = new BootstrapLogger();
		}
	}

	/**
	 * Runs the whole startup in order: flags, cache folder, framework configuration, version
	 * rules, folder migration, bundle install, start, updater, run service, shutdown, cache
	 * cleanup and a second migration. Exceptions thrown during the framework phase are logged and
	 * leave the exit code at 1.
	 */
	public void bootstrap(String argv[], Properties props) throws Exception {
		computeLoggingEnabled(argv);
		argv = filteredArgv;
		
		// An earlier value in the field wins over props.
		if (null == properties) {
			this.properties = props;
		}
		
		// Exit code if the run service is never reached or fails; only runTransporter changes it.
		int result = 1;
		
		// With no local config home, a temp file name is reserved and the file deleted so only the
		// path is used as the cache parent.
		File localConfigHome = FileUtil.localConfigHome();
		if (localConfigHome == null) {
			try {
				localConfigHome = File.createTempFile("itmstransporter_", null);
				localConfigHome.delete();
			}
			catch (IOException e) {
				logError("Could not determine OSGi cache folder", e);
				System.exit(1);
			}
			catch (Exception re) {
				logError("An error occurred while trying to determine OSGi cache folder.", re);
			}
		}
		
		// All per-run cache folders live under this root, and CacheCleaner is given the root
		// before this run creates its own folder there.
		String cacheFolderRoot = localConfigHome + java.io.File.separator + "osgi-cache";
		File cacheFolderRootFile = new File(cacheFolderRoot);
		
		CacheCleaner cacheCleaner = new CacheCleaner(cacheFolderRootFile);
		cacheCleaner.clean();
		
		// The ".lock" marker sits beside this run's folder and is written before the framework
		// starts using the folder.
		File cacheFolderFile = new File(cacheFolderRootFile, cacheFolderUUID);
		File cacheLockFile = writeCacheFolderMarkerFile(new File(cacheFolderRootFile, cacheFolderUUID + ".lock"));

		// Probes locking in the same root the framework will use; if probing fails, the
		// framework's own cache locking is turned off through a system property.
		if (!testWhetherNIOLockingWorks(cacheFolderRoot)) {
			log("Disabling NIO logging in Felix", null);
			System.setProperty("felix.cache.locking", "false"); // disable NIO locking of the Felix cache
		}
		try {
			Map<String, String> configProperties = new HashMap<String, String>();
			// Points framework storage at this run's UUID folder, which is removed after the run.
			configProperties.put("org.osgi.framework.storage", cacheFolderFile.getAbsolutePath());
			
			String bootDelegationPackages = "sun.*,com.sun.*,javax.activation,javax.xml.bind,javax.xml.bind.helpers,javax.xml.datatype,javax.xml.namespace,javax.xml.parsers,javax.xml.xpath,javax.naming,javax.naming.*,javax.swing.event,org.w3c.*"; 
			// Packages in this list are loaded by every bundle from the parent class loader, even
			// without an Import-Package entry for them.
			configProperties .put("org.osgi.framework.bootdelegation", bootDelegationPackages);

			String systemPackagesExtra = 
					"com.sun.management, " + 
					"com.sun.org.apache.xalan.internal.xsltc.trax, " + 
					"javax.accessibility, " +
					"javax.activation, " +
					"javax.annotation, " + 
					"javax.crypto, " + 
					"javax.crypto.interfaces, " + 
					"javax.crypto.spec, " + 
					"javax.imageio, " + 
					"javax.imageio.stream, " + 
					"javax.management, " + 
					"javax.naming, " + 
					"javax.naming.directory, " + 
					"javax.naming.ldap, " + 
					"javax.net, " + 
					"javax.net.ssl, " + 
					"javax.security.auth.callback, " + 
					"javax.security.auth.x500, " + 
					"javax.security.sasl, " +
					"javax.swing, " +
					"javax.swing.border, " +
					"javax.swing.event, " +
					"javax.swing.filechooser, " +
					"javax.swing.plaf, " + 
					"javax.swing.table, " +
					"javax.swing.text, " + 
					"javax.swing.tree, " + 
					"javax.xml.bind, " + 
					"javax.xml.bind.annotation, " + 
					"javax.xml.bind.annotation.adapters, " +
					"javax.xml.bind.attachment, " +
					"javax.xml.bind.helpers, " + 
					"javax.xml.datatype, " + 
					"javax.xml.namespace, " + 
					"javax.xml.parsers, " + 
					"javax.xml.stream, " + 
					"javax.xml.stream.events, " + 
					"javax.xml.stream.util, " + 
					"javax.xml.transform, " + 
					"javax.xml.transform.dom, " + 
					"javax.xml.transform.sax, " + 
					"javax.xml.transform.stax, " + 
					"javax.xml.transform.stream, " + 
					"javax.xml.validation, " + 
					"javax.xml.xpath, " + 
					"org.ietf.jgss, " + 
					"org.w3c.dom, " +
					"org.w3c.dom.bootstrap, " + 
					"org.w3c.dom.ls, " + 
					"org.xml.sax, " + 
					"org.xml.sax.ext, " + 
					"org.xml.sax.helpers, " + 
					"sun.misc, " + 
					"sun.security.provider.certpath"; 
			// The system bundle exports these packages as well, so bundles that import them get
			// the JVM's copies.
			configProperties.put("org.osgi.framework.system.packages.extra", systemPackagesExtra); 

			
			// init must come before start; after start the system bundle's context is used for
			// every install and service lookup below.
			Framework framework = OSGiUtils.makeFramework(configProperties);
			framework.init();
			log("OSGi framework initialized", null);
		 	framework.start();
		 	BundleContext context = framework.getBundleContext();
		 	String frameworkSymbolicName = context.getBundle().getSymbolicName();
	 		// A symbolic name may carry directives after a semicolon; only the part before the
	 		// first one is kept for the log line.
	 		String components [] = frameworkSymbolicName.split(";");
	 		frameworkSymbolicName = components[0].trim();
		 	Version frameworkVersion = new Version(context.getBundle().getVersion().toString());
		 	log("Started OSGi Framework: " + frameworkSymbolicName + " version: " + frameworkVersion, null);
	 		String osname = context.getProperty("org.osgi.framework.os.name");
	 		// May lower or set the runVersion system property, so it must run before getRunVersion
	 		// and setRepositoryUrl read it.
	 		restrictRunVersionBasedOnOS(osname);
	 		Version runVersion = getRunVersion();
			log("User specified runVersion: " + (null != runVersion ? runVersion : "NOT SPECIFIED"), null);
			// Reads the runVersion property set just above, so the repository chosen matches the
			// version limit for this OS.
			setRepositoryUrl();
			fixLocalBundles(); // move bundles from the legacy "bundles" folder into the JRE-specific folder
			fixDirStructureForArbitraryVersions(); // move bundle folders into their versioned directories
						
			log("Version to run: " + versionToRun, null);
			
			// Ignore lists must be complete before the install loop, which consults them for every
			// bundle.
			computeBundlesToIgnore(versionToRun);
			
			// The list comes back sorted; both the duplicate check and the ignore rules depend on
			// that order.
			List<BundleLocationInfo> locations = bundleLocations(versionToRun);
			// Run versions at or below this one keep only support bundles that are not newer than
			// the run version (for the first named bundle, only when its major is 1).
			Version maxWorkAroundVersion = new Version("1.9.2");
			
			List<BundleLocationInfo> fragments = new ArrayList<BundleLocationInfo>();
			BundleLocationInfo lastBundleInfo = null;
			
			// Example: with versionToRun 1.9.0, a softwaresupport bundle at 1.9.1 is skipped and
			// one at 1.9.0 is kept; with versionToRun 2.0 neither check applies.
			for (BundleLocationInfo bi : locations) {
				if (shouldSkipBundle(versionToRun, bi, lastBundleInfo)) {
					continue;
				}
				
				if (null != versionToRun && versionToRun.compareTo(maxWorkAroundVersion) <= 0) {
					if (bi.symbolicName.equals("com.apple.transporter.asperasupport")) {
						Version v = bi.version;
						if (v.getMajor() == 1 && v.compareTo(versionToRun) > 0) {
							continue;
						}
					}
					else if (bi.symbolicName.equals("com.apple.transporter.softwaresupport")) {
						Version v = bi.version;
						if (v.compareTo(versionToRun) > 0) {
							continue;
						}
					}
				}
				// Only bundles that passed every skip rule become the reference for the next
				// duplicate and ignore check, including framework jars and fragments.
				lastBundleInfo = bi;
				
				// Framework jars found in the bundle folders are already running as the system
				// bundle, so they are left out.
				if (isOSGiSystemFramework(bi)) {
					// the OSGi framework bundles themselves are not installed
					log("Skipping " + bi.symbolicName + " " + bi.version, null);
					continue;
				}
				else if (bi.isFragment) {
					fragments.add(bi);
					continue;
				}
				else {
					try {
						log("Installing bundle " + bi.symbolicName + ":" + bi.version, null);
						// Installs from the jar's path; the returned Bundle is stored on the info
						// object for the start and stop loops.
						Bundle b = context.installBundle(bi.path);
						bi.setBundle(b);
						installedBundles.add(bi);
					}
					catch (BundleException e) {
						// An I/O cause is taken as a full disk: the RuntimeException escapes the
						// loop, is caught by the outer handler and leaves the exit code at 1.
						if (e.getCause() instanceof IOException) {
					    	System.err.println("Failed to start bundle.  Please ensure your home directory volume is not full.");
					        throw new RuntimeException(e);
						}
						// These known errors are only reported when logging is enabled
						String message = e.getMessage();
						// The two known messages are logged only with logging enabled; any other
						// message, or none, is always logged, and installation continues with the
						// next bundle.
						if (null != message) {
							if (message.indexOf("Invalid manifest header DynamicImport-Package") != -1) {
								if (logger.isLoggingEnabled()) {
									logError("An error occurred while adding bundles for the software update process.  Transporter will try to continue.  " + message, null);	
								}
							}
							else if (message.indexOf("Bundle symbolic name and version are not unique:") != -1) {
								if (logger.isLoggingEnabled()) {
									logError("An error occurred while adding bundles for the software update process.  Transporter will try to continue.  " + message, null);	
								}
							}
							else {
								logError("An error occurred while adding bundles for the software update process.  Transporter will try to continue.  " + message, null);
							}
						}
						else {
							logError("An error occurred while adding bundles for the software update process.  Transporter will try to continue.  " + message, null);
						}
					}
				}
			}
			
			// Install fragments after the regular bundles
			Collections.sort(fragments);
			// Unlike the loop above, a BundleException here ends the whole install phase through
			// the outer handler.
			for (BundleLocationInfo bi : fragments) {
				Bundle b = context.installBundle(bi.path);
				bi.setBundle(b);
				installedBundles.add(bi);
			}
		
			// Non-fragments are started in install order; fragments are only logged, since they
			// are never started on their own.
			for (BundleLocationInfo bi: installedBundles) {
				Bundle b = bi.getBundle();
				if (!bi.isFragment) {
					startBundle(bi);
				}
				else {
					log("Found bundle fragment #" + b.getBundleId() + " " + b.getSymbolicName() + ":" + b.getVersion().toString(), null);
				}
			}
			
			// Runs after all bundles have started and before the updater service is called.
			cleanupSoftwareSupportDir();
			
		    // The updater runs before the run service, and its failures are logged without
		    // stopping the run.
		    runUpdater(argv, context);
		    
		    // ACTUALLY RUN THE APP (TRANSPORTER)
			result = runTransporter(argv, context);
						
			// Shutdown errors are swallowed so the cache cleanup and exit below always run.
			try {
				for (BundleLocationInfo bundleInfo: installedBundles) {
					if (!bundleInfo.isFragment) {
							bundleInfo.getBundle().stop();
					}
				}
				framework.stop();
			}
			catch (Exception e) {
				// Ignore exceptions -- we need to move on
			}
			
		}
		catch (Exception e) {
			logError("Startup failure while trying to process software updates.", e);
		}
		
		// Deletes this run's cache folder; if anything remains, a ".delete" marker is written
		// beside it and the ".lock" marker is removed.
		if (cacheFolderFile != null) {
			purgeFile(cacheFolderFile);
			if (cacheFolderFile.exists()) {
				writeCacheFolderMarkerFile(new File(cacheLockFile.getParent(), cacheFolderUUID + ".delete")); // mark the cache folder for deletion next time
			}
			purgeFile(cacheLockFile);
		}
		
		// Run a second time so bundle folders fetched during this run are also moved into the
		// versioned layout.
		fixDirStructureForArbitraryVersions(); // migrate again after the run
				
		// Exit code comes from runTransporter, or stays 1 if the framework phase threw.
		System.exit(result);
	}

	/**
	 * Prefix match, so names that extend these prefixes also count as framework jars.
	 */
	private boolean isOSGiSystemFramework(BundleLocationInfo bi) {
		boolean result = bi.symbolicName.startsWith("org.eclipse.osgi") ||
				bi.symbolicName.startsWith("org.apache.felix.main") ||
				bi.symbolicName.startsWith("org.apache.felix.framework");
			return result;
	}

	/**
	 * Maps the framework's OS name to an alias through os.aliases.<alias> lists, then caps the
	 * runVersion system property at os.maxVersion.<alias>, or sets it to that value when no run
	 * version was given. Example: os.aliases.x = "A, B", OS name "b" gives alias "x"; with
	 * os.maxVersion.x = 2.0 and runVersion 3.1, runVersion becomes 2.0.
	 */
	private void restrictRunVersionBasedOnOS(String osname) {
		// Restrict versions of Transporter base on OS
		String alias = osname;
		// The break only ends the scan of one key's values, so when several alias keys list the OS
		// name, the last one iterated wins. With no match, the OS name itself is the alias.
		for (Object obj : properties.keySet()) {
			if (obj instanceof String) {
				String key = (String)obj;
				if (key.startsWith("os.aliases.")) {
					final String[] values = properties.getProperty(key, "").split(",");
					for (String v : values) {
						v = v.trim();
						if (v.equalsIgnoreCase(osname)) {
							alias = key.substring("os.aliases.".length(), key.length()).trim();
							break;
						}
					}
				}
			}
		}
				
		// No limit for this alias means the run version is left as it is.
		String maxVersionForOS = properties.getProperty("os.maxVersion." + alias);
		if (null == maxVersionForOS) {
			return;
		}
		
		// A requested version at or below the maximum is kept unchanged.
		Version currentRunVersion = getRunVersion();
		if (null != currentRunVersion) {
			Version maxVersion = new Version(maxVersionForOS);
			if (currentRunVersion.compareTo(maxVersion) > 0) {
				System.setProperty("com.apple.transporter.runVersion", maxVersionForOS);
			}
		}
		else {
			System.setProperty("com.apple.transporter.runVersion", maxVersionForOS);
		}
	}
		
	/**
	 * Creates a randomly named file in the cache root and tries an NIO lock on it; the result is
	 * false if any step throws, if releasing or closing throws, or if the probe file cannot be
	 * deleted.
	 */
	private boolean testWhetherNIOLockingWorks(String cacheFolderRoot) {
		boolean result = false;
		String cacheTest = cacheFolderRoot + File.separator + UUID.randomUUID().toString().toLowerCase();
		File file = new File(cacheTest);
		FileOutputStream fout = null;
		FileChannel fchannel = null;
		FileLock flock = null;
		try {
			file.getParentFile().mkdirs();
			fout = new FileOutputStream(file);
			fchannel = fout.getChannel();
			// Only exceptions count as failure here; a null return from tryLock still leaves the
			// result true.
			flock = fchannel.tryLock();
			result = true; // If we got to this point without an exception, then NIO locking works
		}
		catch (IOException e) {
			result = false;
		}
		finally {
			try {
				if (flock != null) {
					flock.release();
				}
				if (fchannel != null) {
					fchannel.close();
				}
				if (fout != null) {
					fout.close();
				}
			}
			catch (IOException errio) {
				result = false;
			}
			// The probe file is always removed or marked for removal at exit, so it does not stay
			// among the cache folders.
			if (file.exists()) {
				if (!file.delete()) {
					file.deleteOnExit();
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Leaves an existing repository URL property alone; otherwise probes the default location
	 * using runVersion, or "latest" when no run version is set.
	 */
	private void setRepositoryUrl() {
		String repositoryUrlOverride = System.getProperty("com.apple.transporter.updater.repository.url");
		if (repositoryUrlOverride != null) {
			// Already set -- don't override it
			return;
		}

		final String defaultURLPrefix = "https://contentdelivery.itunes.apple.com/transporter/"; 
		String runVersion = System.getProperty("com.apple.transporter.runVersion");
		setJREDefaultRepositoryURL(defaultURLPrefix, (null != runVersion) ? runVersion : "latest");
	}
	
	private void setJREDefaultRepositoryURL(String defaultURLPrefix, String runVersion) {
		// Tries repository folders from the newest runtime tag the JVM supports down to the oldest
		// and stops at the first one that answers; if none answers, only a log line is written and
		// the property stays unset.
		if (RuntimeUtils.isJava9OrBetter() && setJREDefaultRepositoryURL(defaultURLPrefix, "jse9", runVersion)) return;
		if (RuntimeUtils.isJava18OrBetter() && setJREDefaultRepositoryURL(defaultURLPrefix, "j2se8", runVersion)) return;
		if (RuntimeUtils.isJava17OrBetter() && setJREDefaultRepositoryURL(defaultURLPrefix, "j2se7", runVersion)) return;
		if (RuntimeUtils.isJava16OrBetter() && setJREDefaultRepositoryURL(defaultURLPrefix, "j2se6", runVersion)) return;
		if (setJREDefaultRepositoryURL(defaultURLPrefix, "j2se5", runVersion)) return;
		log("could not set default repository URL", null);
	}
	
	/**
	 * Builds <prefix>repositories/<tag>/<runVersion>/repository.xml and records it as the
	 * repository URL only for an HTTP 200 reply; any other status or an IOException returns false.
	 */
	private boolean setJREDefaultRepositoryURL(String defaultURLPrefix, String j2seString, String runVersion) {
		boolean result = false;
		
		HttpURLConnection httpConnection = null;
		try {
			String repositoryUrl = defaultURLPrefix + "repositories/" + j2seString + "/" + runVersion + "/repository.xml";
			URL u = new URL(repositoryUrl);
			httpConnection = (HttpURLConnection) u.openConnection();
			
			// HEAD fetches only status and headers, so the probe does not download the file.
			httpConnection.setRequestMethod("HEAD"); // Just test for existence, don't download the content.
			httpConnection.connect();
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				System.setProperty("com.apple.transporter.updater.repository.url", repositoryUrl);
				result = true;
			}
		}
		catch (IOException e) {
			log("Error connecting to " + j2seString.toUpperCase() + " URL.", e);
		}
		finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		
		return result;
	}

	/**
	 * Creates the marker containing its own name unless it already exists; write errors are
	 * ignored, and the same File is returned either way so the caller can delete it later.
	 */
	private File writeCacheFolderMarkerFile(File file) {
		if (!file.exists()) {
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(file);
				// Content is the file name, for example "<uuid>.lock".
				writer.append(file.getName());
				writer.flush();
			}
			catch (IOException e) {
				// ignore the error -- this is not crucial
			}
			finally {
				if (null != writer) {
					writer.close();
				}
			}
		}
		return file;
	}

	/**
	 * Starts one installed bundle; a start failure is logged and the run goes on with the next
	 * bundle.
	 */
	private void startBundle(BundleLocationInfo bundleInfo) {
		Bundle b = bundleInfo.getBundle();
		log("Starting bundle #" + b.getBundleId() + " " + b.getSymbolicName() + ":" + b.getHeaders().get("Bundle-Version") + " (" + bundleInfo.path + ")", null);
		
			try {
			b.start();
			}
			catch (BundleException e) {
				// Ignore exceptions -- we need to move on
			logError("An error occurred while starting bundles for the software update process.  Transporter will try to continue.  " + e.getMessage(), null);
			
				// A start failure also removes every update_check.* file in the local config home.
				deleteAllUpdateCheckFiles();
			}
		}
		
	// Deletes all update_check.* files in the local config home
	private void deleteAllUpdateCheckFiles() {
		File[] results = existingUpdateCheckFiles();
		if (results != null) {
			for (File f : results) {
				if (!f.delete()) {
					f.deleteOnExit();
				}
			}
		}
	}
	
	/**
	 * Lists files in the local config home whose lower-cased name starts with "update_check.", so
	 * the match ignores case.
	 */
	private File[] existingUpdateCheckFiles() {
		File localConfigHome = FileUtil.localConfigHome();
		File[] results = localConfigHome.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().startsWith("update_check.");
			}
		});
		return results;
	}
	
	/**
	 * Inside softwaresupport/bin/Frameworks, purges every entry except the umbrella framework
	 * named in the loop; if that folder is absent, the whole softwaresupport tree is purged.
	 * Nothing happens when the config home, softwaresupport or Frameworks folder does not exist.
	 */
	private void cleanupSoftwareSupportDir() {
		File localConfigHome = FileUtil.localConfigHome();
		if (null == localConfigHome) {
			return;
		}
		if (!localConfigHome.exists()) {
			return;
		}
		File softwareSupportDir = new File(localConfigHome, "softwaresupport");
		if (!softwareSupportDir.exists()) {
			return;
		}
		
		File frameworksDir = new File(softwareSupportDir, "bin" + File.separator + "Frameworks");
		if (frameworksDir.exists()) {
			boolean foundUmbrellaFramework = false;
			// Other entries are purged as they are found, even when the umbrella folder turns out
			// to be missing and the whole tree is purged afterwards.
			for (File framework : frameworksDir.listFiles()) {
				if ("ITunesServices.framework".equals(framework.getName())) {
					// Keep the umbrella framework, purge all others
					foundUmbrellaFramework = true;
				}
				else {
					purgePath(framework.toPath());
				}
			}
			// Without the umbrella framework the remaining tree is removed as a whole.
			if (!foundUmbrellaFramework) {
				purgePath(softwareSupportDir.toPath());
			}
		}
	}

	/**
	 * Looks up the updater service and calls start(String[], String) with the arguments and the
	 * providing bundle's version, falling back to run(String[]) when no such start method exists.
	 * Every failure is logged and does not propagate.
	 */
	private void runUpdater(String argv[], BundleContext context) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		try {
			ServiceReference[] srefs = context.getServiceReferences("com.apple.transporter.updater.UpdaterService", null);
			// A null version argument is passed, unlike runTransporter, which passes the
			// runVersion property.
			ServiceReference<?> updaterServiceReference = ConfigurationUtil.getServiceReference(null, srefs);
			Object updaterService = context.getService(updaterServiceReference);
			try {
				// Found by reflection, so the service class need not be visible to this class
				// loader.
				Method m = updaterService.getClass().getMethod("start", new Class[] { String[].class, String.class });
				String version = updaterServiceReference.getBundle().getVersion().toString();
				m.invoke(updaterService, new Object[] { argv, version });
			}
			catch (NoSuchMethodException nsmx) {
				// Perhaps we have the old signature ??? -- install of old version?
				Method m = updaterService.getClass().getMethod("run", new Class[] { String[].class });
				m.invoke(updaterService, new Object[] { argv });
			}
		}
		catch (InvalidSyntaxException e) {
			logError("Failed to start updater service", e);
		}
		catch (Exception re) {
			logError("An error occurred while trying to start the updater service.", re);
		}
	}
	
	/**
	 * Picks the run service for the runVersion property, calls start(String[], String) or, if
	 * missing, run(String[]), and maps the return: an Integer is the exit code, anything else
	 * gives 0. It returns 1 when no service matches or the call fails.
	 */
	private int runTransporter(String argv[], BundleContext context) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		int result = 1;
		try {
			ServiceReference[] srefs = context.getServiceReferences("com.apple.transporter.osgi.TransporterService", null);
			// ConfigurationUtil chooses among the references; a null result leads to the "Run
			// version not found" message and exit code 1.
			ServiceReference<?> runServiceReference = ConfigurationUtil.getServiceReference(System.getProperty("com.apple.transporter.runVersion"), srefs);
	   
		 	if (runServiceReference != null) {
		 		Object runService = context.getService(runServiceReference);
		 		Object r = null;
		 		try {
		 			Method m = runService.getClass().getMethod("start", new Class[] { String[].class, String.class });
		 			String version = runServiceReference.getBundle().getVersion().toString();
		 			r = m.invoke(runService, new Object[] { argv, version });
		 		}
		 		catch (NoSuchMethodException nsmx) {
		 			// Perhaps we have the old signature ??? -- install of old version?
		 			Method m = runService.getClass().getMethod("run", new Class[] { String[].class });
		 			r = m.invoke(runService, new Object[] { argv });
		 		}
		 		// Example: a run service returning Integer 3 gives exit code 3; a void run method,
		 		// which yields null, gives 0.
		 		if (r instanceof Integer) {
		 			Integer i = (Integer)r;
		 			result = i.intValue();
		 		}
		 		else {
		 			result = 0;
		 		}
		 	}
			else {
				System.err.println("Run version not found.  Please try again.");
			}
		}
		catch (InvalidSyntaxException e) {
			logError("Failed to start transporter", e);
		}
		catch (InvocationTargetException ite) {
			// Reflection wraps the service's own exception; its cause is logged so the real error
			// shows.
			Throwable t = ite.getCause();
			if (null == t) {
				t = ite;
			}
			logError("An error occurred while trying to start transporter.", t);
		}
		catch (Exception re) {
			logError("An error occurred while trying to start transporter.", re);
		}
		return result;
	}

	/**
	 * Reads the implementation class name from the standard service descriptor on the classpath of
	 * the FrameworkFactory interface and trims surrounding whitespace and line ends.
	 */
	private String getFrameworkFactoryClassName() throws IOException {
		 // Read the FrameworkFactory implementation class name from its service descriptor
		InputStream in = FrameworkFactory.class.getResourceAsStream("/META-INF/services/org.osgi.framework.launch.FrameworkFactory");
		String  frameworkFactoryClassName;
		try {
			frameworkFactoryClassName = new String(toByteArray(in)).trim();
		}
		finally {
			if (in != null) {
				in.close();
			}
		}
		log("Using OSGi FrameworkFactory: " + frameworkFactoryClassName, null);
		return frameworkFactoryClassName;
	}
	
	/**
	 * Reads until read returns -1, so the whole stream ends up in the array; the stream is not
	 * closed here.
	 */
	private byte[] toByteArray(InputStream is) throws IOException {
		 ByteArrayOutputStream os = new ByteArrayOutputStream();
		 byte buf[] = new byte[4096];
		 int c;
		 while ((c = is.read(buf)) >= 0) {
		 os.write(buf, 0, c);
		 }
		 return os.toByteArray();
	}

	/**
	 * Orders "reference:file:" strings by the jar's file name alone, and by the full string when
	 * the names tie, so the same jar name in two folders still has a fixed order.
	 */
	private static class FilenameComparator implements Comparator<String> {
		@Override
        public int compare(String osgiFileLeft, String osgiFileRight) {
			String fileLeft = osgiFileLeft.substring(OsgiFileReference.length());
			String fileRight = osgiFileRight.substring(OsgiFileReference.length());
    		File left = new File(fileLeft);
    		File right = new File(fileRight);
    		// Example: ".../a/z.jar" sorts after ".../b/y.jar" because "z.jar" is compared with
    		// "y.jar" before the folders are.
    		int result = left.getName().compareTo(right.getName());
    		if (result == 0) {
    			return osgiFileLeft.compareTo(osgiFileRight);
    		}
    		return result;
        }
	}
	
	/**
	 * Reads the manifest of every .jar in each root folder and keeps those whose
	 * BundleLocationInfo has a symbolic name; a jar that cannot be read is logged and skipped. The
	 * result is sorted by BundleLocationInfo's natural order.
	 */
	protected List<BundleLocationInfo> bundleLocations(Version v) {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".jar");
			}
		};

		// Per-name values handed to BundleLocationInfo; how they are used is decided there.
		Map<String, Integer> symbolicNameMap = new HashMap<String, Integer>();
		symbolicNameMap.put("org.eclipse.osgi", 100);
		symbolicNameMap.put("org.apache.felix.main", 120);
		symbolicNameMap.put("org.springframework.spring-core", 1000);
		symbolicNameMap.put("com.webobjects.JavaFoundation", 2000);
		symbolicNameMap.put("com.apple.transporter.api", 3000); 
		symbolicNameMap.put("com.apple.transporter.itmstransporter", 4000); 

		List<BundleLocationInfo> locations = new ArrayList<BundleLocationInfo>();
		
		for (String rootPath : bundleRootPaths(v)) {
			File dir = new File(rootPath);
			if (dir.exists() && dir.isDirectory()) {
				for (File jar : dir.listFiles(filter)) {
					JarFile jarFile = null;
					try {
						jarFile = new JarFile(jar);
						Manifest m = jarFile.getManifest();
						
						if (m != null) {
							// The path gets the "reference:file:" prefix here, so bundles are
							// later installed from their place on disk.
							BundleLocationInfo bi = new BundleLocationInfo(symbolicNameMap, OsgiFileReference + jar.getPath(), m, installationRoot());
							if (bi.symbolicName != null) {
								locations.add(bi);
							}
						}
					}
					catch (Exception e) {
						log("Error processing jar " + jar.getPath(), e);
					}
					finally {
						if (jarFile != null) {
							try {
								jarFile.close();
							}
		 					catch (IOException e) {
		 						log("Error closing jar " + jar.getPath(), e);
		 					}
						}
					}
				}
			}
		}
		
		// Sorting is what places duplicates and same-name bundles next to each other for
		// shouldSkipBundle.
		Collections.sort(locations);
		
		return locations;
	}
	
	/**
	 * Moves every "bundles.*" folder from the legacy "bundles" folder into the JRE-specific one;
	 * it does nothing unless both folders exist and differ.
	 */
	private void fixLocalBundles() {
		final String localBundles15Path = localBundles15Path();
		final File localBundles15Dir = new File(localBundles15Path);
		if (!localBundles15Dir.exists()) {
			return;
		}
		
		final String localBundles16Path = localBundlesPath();
		final File localBundles16Dir = new File(localBundles16Path);
		if (!localBundles16Dir.exists()) {
			return;
		}
		
		// Equal paths would mean moving folders onto themselves.
		if (localBundles15Dir.equals(localBundles16Dir)) {
			return;
		}
		
		// The name test ignores case.
		List<File> bundleFolders = Arrays.asList(localBundles15Dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().startsWith("bundles.");
			}
		}));
		
		for (File toMove : bundleFolders) {
			File destination = new File(localBundles16Dir, toMove.getName());
			toMove.renameTo(destination);
		}
	}

	/**
	 * Migrates the "bundles" and "bundles-*" folders first, then every top-level folder whose name
	 * looks like a version, from lowest to highest, and returns those versions in ascending order.
	 */
	private List<Version> fixDirStructureForArbitraryVersions() {
		File localConfigHome = FileUtil.localConfigHome();
		if (null == localConfigHome) {
			return Collections.emptyList();
		}
		
		fixBundlesDirStructure(localConfigHome);
		
		final Pattern versionPattern = Pattern.compile("\\d+\\.\\d+\\.\\d+(\\..*)?");
		
		Map<Version, File> versionMap = new HashMap<Version, File>();
		// Folders and plain files alike are tested against the pattern.
		for (File f : localConfigHome.listFiles()) {
			String name = f.getName();
			Matcher m = versionPattern.matcher(name);
			if (m.matches()) {
				Version v = new Version(name);
				versionMap.put(v,  f);
			}
		}
		
		// Sorting makes the migration order deterministic, since HashMap keys come back in no
		// fixed order.
		List<Version> keys = new ArrayList<Version>(versionMap.keySet());
		Collections.sort(keys, new Comparator<Version>() {
			@Override
			public int compare(Version o1, Version o2) {
				return o1.compareTo(o2);
			}
		});
	
		for (Version v : keys) {
			File f = versionMap.get(v);
			migrateDirectoryStructure(localConfigHome, f);
		}
		
		return Collections.unmodifiableList(keys);
	}

	/**
	 * Matches "bundles" exactly or any name starting with "bundles-", so legacy folders are
	 * migrated before the versioned ones.
	 */
	private void fixBundlesDirStructure(File localConfigHome) {
		File[] bundleFolders = localConfigHome.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Case-sensitive, unlike the "bundles." filters elsewhere in this class.
					return name.startsWith("bundles-") || name.equals("bundles");
				}
		});
		
		for (File bundlesDir : bundleFolders) {
			migrateDirectoryStructure(localConfigHome, bundlesDir);
		}
	}

	/**
	 * For each entry of directory, repeatedly finds a not-yet-seen main jar within three levels
	 * below it and moves that jar's folder, until a search returns null.
	 */
	private void migrateDirectoryStructure(File localConfigHome, File directory) {
		Set<File> transporterJars = new HashSet<File>();
		
		File transporterJarFile = null;
		for (File f : directory.listFiles()) {
			// The shared set keeps the search from returning the same jar again; without it the
			// loop would never end.
			do {
				transporterJarFile = recursiveFindVersionOfTransporterJar(f, 1, 4, transporterJars);
				moveTransporterJarToCorrectDirectory(localConfigHome, transporterJarFile);
			}
			while (transporterJarFile != null);
		}
	}

	/**
	 * Moves the folder holding a main jar to <config home>/<Bundle-Version>/<jre
	 * string>/bundles.<timestamp of the manifest entry>. A folder already under a version folder
	 * matching its jar is left where it is, and a jar without Bundle-Version is ignored.
	 */
	private void moveTransporterJarToCorrectDirectory(File localConfigHome, File transporterJarFile) {
		if (null == transporterJarFile) {
			return;
		}
		
		Map<String, Object> info = infoForJar(transporterJarFile);
		String versionFound = (String)info.get("version");
		if (null != versionFound) {
			File dirToBeMoved = transporterJarFile.getParentFile();
			// The in-place test needs a "bundles." parent, a "bundles-" grandparent and a
			// great-grandparent named exactly the jar's version; any other shape is moved.
			if (dirToBeMoved.getName().startsWith("bundles.")) {
				File bundleJavaVersionFile = dirToBeMoved.getParentFile();
				if (null != bundleJavaVersionFile && bundleJavaVersionFile.getName().startsWith("bundles-")) {
					File versionDir = bundleJavaVersionFile.getParentFile();
					if (null != versionDir && versionDir.getName().equals(versionFound)) {
						// this folder is already in the correct postion
						return;
					}
				}
			}
			
			File destinationBase = new File(localConfigHome, versionFound);
			
			// Created up front because renameTo does not create missing parent folders.
			File jreBase = new File(destinationBase, RuntimeUtils.getBundleJreVersionString());
			if (!jreBase.exists()) {
				jreBase.mkdirs();
			}
			
			File finalDestination = null;
			Long time = (Long)info.get("time");
			// A missing or non-positive manifest time keeps the folder's current name; otherwise
			// the 17-digit stamp is used, such as "bundles." followed by year through millisecond.
			if (null != time && time > 0L) {
				String timeString = String.format(TimestampFormat, time);
				finalDestination = new File(jreBase, "bundles." + timeString);
			}
			else {
				finalDestination = new File(jreBase, dirToBeMoved.getName());
			}
			
			if (dirToBeMoved.equals(finalDestination)) {
				return;
			}
			
			// If the rename fails because the destination already exists, the source copy is
			// deleted; any other failure leaves the folder in place.
			if (!dirToBeMoved.renameTo(finalDestination)) {
				if (finalDestination.exists()) {
					purgeFile(dirToBeMoved);
				}
			}
		}
	}

	/**
	 * Depth-first search from file, counting file as depth 1, that returns the first main jar not
	 * already in transporterJars and adds it to the set. With maxDepth 4 it looks at most three
	 * levels below the starting entry.
	 */
	private File recursiveFindVersionOfTransporterJar(File file, int depth, int maxDepth, Set<File> transporterJars) {
		if (!file.exists() || depth > maxDepth) {
				return null;
		}
		
		if (file.isFile()) {
			String name = file.getName();
			// Both name prefixes count as the main jar.
			if (name.startsWith("com.apple.transporter-") || name.startsWith("com.apple.transporter.itmstransporter-")) {
				// A jar seen before ends the whole search down this branch at that point.
				if (transporterJars.contains(file)) {
					// Been here before -- done
					return null;
				}
				transporterJars.add(file);
				return file;
			}
			return null;
		}
		
		// The first hit in listing order is returned, so one call yields at most one jar.
		for (File f : file.listFiles()) {
			File result = recursiveFindVersionOfTransporterJar(f, depth+1, maxDepth, transporterJars);
			if (null != result) {
				return result;
			}
		}
		
		return null;
	}

	/**
	 * Returns "version" from the manifest's Bundle-Version and "time" from the manifest entry;
	 * either key is absent when the jar has no manifest or cannot be read.
	 */
	private Map<String, Object> infoForJar(File jarFile) {
		Map<String, Object> results = new HashMap<String, Object>();
		String versionFound = null;
		JarFile jar = null;
		try {
			jar = new JarFile(jarFile);
			Manifest manifest = jar.getManifest();
			if (null != manifest) {
	            Attributes mainAttribs = manifest.getMainAttributes();
	            versionFound = mainAttribs.getValue("Bundle-Version");
	            results.put("version", versionFound);
	            
	            JarEntry entry = jar.getJarEntry("META-INF/MANIFEST.MF");
	            if (null != entry) {
	            	// getTime returns -1 when the entry has no time, which the caller treats as no
	            	// time.
	            	long time = entry.getTime();
	            	results.put("time", time);
	            }
			}
		}
		catch (IOException e) {
			// ignore
		}
		finally {
			if (null != jar) {
				try {
					jar.close();
				}
				catch (IOException e) {
					// ignore
				}
			}
		}
		
		return results;
	}

	/**
	 * Returns candidate folders in order: four installation folders, every versioned folder whose
	 * version equals versionToRun exactly, then at most one local "bundles.*" folder from the
	 * fallback chain. An exception during this stops adding paths and is logged.
	 */
	protected Collection<String> bundleRootPaths(Version versionToRun) {
		List<String> paths = new ArrayList<String>();

		try {
			paths.add(installationRoot() + "/Contents/OSGi-Bundles/");
			paths.add(installationRoot() + "/Contents/Extensions/");
			paths.add(installationRoot() + "/share/OSGi-Bundles/");
			paths.add(installationRoot() + "/lib/");
							
			// Only versioned folders that BundleDirectoryFinder allows for this Java version and
			// the configured range are considered.
			BundleDirectoryFinder finder = new BundleDirectoryFinder(FileUtil.localConfigHome(), RuntimeUtils.getJavaMajorVersion(), BootstrapHelper.getRunVersionRangeBasedOnJavaVersion(properties));
			List<BundleDirectoryFinder.VersionedBundleDirectory> results = finder.findVersionedDirectories();
			for (BundleDirectoryFinder.VersionedBundleDirectory vbd : results) {
				// Exact version match only; a folder for a newer patch level is not used.
				if (0 == versionToRun.compareTo(vbd.version)) {
					paths.add(vbd.path.getAbsolutePath());
				}
			}
			
			// Local bundle folders are tried in this order, the first one holding a bundles.* folder is used:
			//	1) FileUtil.localConfigHome() + File.separator + baseInstallVersion + File.separator + "bundles-9", "bundles-1.8", "bundles-1.7" or "bundles-1.6" (first non-empty one the running Java supports), else "bundles"
			//	2) FileUtil.localConfigHome() + File.separator + RuntimeUtils.getBundleJreVersionString()
			//	3) FileUtil.localConfigHome() + File.separator + "bundles-1.6"
			//	4) FileUtil.localConfigHome() + File.separator + "bundles"
			String localBundlesPath = nonEmptyLocalBundlesPathWithBaseVersion();
			File localBundlesDir = new File(localBundlesPath);
			// Each step falls through only when its folder is missing or has no "bundles.*" folder
			// the running Java can use.
			if (!addLocalBundlesDirToPaths(paths, localBundlesDir)) {
				localBundlesPath = localBundlesPath();
				localBundlesDir = new File(localBundlesPath);
				if (!addLocalBundlesDirToPaths(paths, localBundlesDir)) {
					localBundlesPath = localBundles16Path();
					localBundlesDir = new File(localBundlesPath);
					if (!addLocalBundlesDirToPaths(paths, localBundlesDir)) {
						localBundlesPath = localBundles15Path();
						localBundlesDir = new File(localBundlesPath);
						addLocalBundlesDirToPaths(paths, localBundlesDir);
					}
				}
			}
		}
		catch (Exception e) {
			logError("Could not return bundle root paths", e);
		}
		
		log("Using bundle paths: " + paths, null);
		return paths;
	}
			
		/**
		 * Reads the system property on every call, so a change by restrictRunVersionBasedOnOS is
		 * seen at once.
		 */
		protected Version getRunVersion() {
			String runVersionString = System.getProperty("com.apple.transporter.runVersion");
			if (null == runVersionString) {
				return null;
			}
			return new Version(runVersionString);
		}

		/**
		 * A missing or blank bootstrapper.version property raises IllegalStateException instead of
		 * yielding a default.
		 */
		protected Version getBootstrapperVersion() {
			String bootVersionString = this.properties.getProperty("bootstrapper.version");
			if (null == bootVersionString || bootVersionString.trim().isEmpty()) {
				throw new IllegalStateException("bootstrapper does not have bootstrapper.version property");
			}
			return new Version(bootVersionString);
		}

	/**
	 * Adds one "bundles.*" folder from localBundlesDir and returns true, or returns false when the
	 * directory is missing or has none that fits. On Java 6 or later the last folder in sorted
	 * order is taken; on older runtimes folders are tried from last to first until one is
	 * compatible.
	 */
	private boolean addLocalBundlesDirToPaths(List<String> paths, File localBundlesDir) {
		if (localBundlesDir.exists()) {
			List<File> bundleFolders = Arrays.asList(localBundlesDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().startsWith("bundles.");
				}
			}));
			
			if (bundleFolders.isEmpty()) {
				return false;
			}
			
			// With the 17-digit stamps from moveTransporterJarToCorrectDirectory, file-name order
			// is also time order, so the last entry is the newest.
			Collections.sort(bundleFolders); // natural sort
			// The newest folder counts as found even when it was already in the list, so the
			// fallback chain still stops here.
			if (RuntimeUtils.isJava16OrBetter()) {
				String mostRecentBundleFolder = bundleFolders.get(bundleFolders.size()-1).getPath();
				if (!paths.contains(mostRecentBundleFolder)) {
					paths.add(mostRecentBundleFolder);
				}
				return true;
			}
			else {
				// Walks from newest to oldest and takes the first folder whose classes an older
				// runtime can load.
				for (int i = bundleFolders.size(); i > 0; i--) {
					File bundleFolder = bundleFolders.get(i-1);
					// Check if the bundle is compatible with Java 1.5. This is the hard way!
					if (bundleFolder.exists() && canIncludeBundleFolderForJava15(bundleFolder)) {
						String folderPath = bundleFolder.getPath();
						paths.add(folderPath);
						return true;
					}
					log("Ignoring bundle path: " + bundleFolder.getPath(), null);
				}
			}
		}
		return false;
	}

	/**
	 * True only if the folder holds exactly one main jar and the first class file in it has a
	 * major version below 50, the class format level of Java 6.
	 */
	private boolean canIncludeBundleFolderForJava15(File bundleFolder) {
		List<File> transporterJars = Arrays.asList(bundleFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matches the com.apple.transporter-<version>.jar bundle
				return name.matches("^com\\.apple\\.transporter-[0-9.]+\\.jar$");
			}
		}));
		
		// Zero or several matching jars make the folder unusable for this check.
		if (transporterJars.size() != 1) {
			// exactly one transporter jar is required
			return false;
		}
		
		JarFile jar = null;
		try {
			// false turns off signature checking, so reading entries needs no certificates.
			jar = new JarFile(transporterJars.iterator().next(), false);
	        Enumeration<JarEntry> entries = jar.entries();
	        while (entries.hasMoreElements()) {
	            JarEntry entry = entries.nextElement();
	            if(entry.getName().endsWith(".class")) {
	                InputStream in = jar.getInputStream(entry);
	                DataInputStream din = new DataInputStream(in);
	                try {
	                    // The class file magic number; entries without it are skipped and the next
	                    // one is tried.
	                    if (din.readInt() != 0xCAFEBABE) {
	                    	// This should never happen
	                        continue;
	                    }
	                    
	                    din.readUnsignedShort(); // skip minor version
	        			int major = din.readUnsignedShort();
	        			// Example: major 49 returns true, major 50 or 52 returns false; only the
	        			// first valid class file is read.
	        			if (major >= 50) {
							return false; // all class files will have the same marjor version, so if the first class fails, then they all fail
	        			}
	        			else {
	        				// all class files should have the exact same major class version, so if it works for one, its good to go
	        				return true;
	        			}
	                }
					finally {
	                    din.close();
						in.close();
					}
	            }
	        }
		} catch (IOException e) {
			// don't worry about exceptions here -- we'll find out about problems later on, if attempting to start the bundle
		} finally {
	        if (jar != null) {
	            try {
	                jar.close();
	            } catch (IOException e) {
	            	// ignore any errors on close
	            }
	        }			
		}
		
		return false;
	}

	/**
	 * Under <config home>/<base install version>/, returns the first of bundles-9, bundles-1.8,
	 * bundles-1.7, bundles-1.6 that the running Java supports and that holds any entry, else the
	 * "bundles" path even if it does not exist. Example: on Java 8 with bundles-1.8 empty and
	 * bundles-1.7 non-empty, bundles-9 is skipped and bundles-1.7 is returned.
	 */
	private String nonEmptyLocalBundlesPathWithBaseVersion() {
			String baseInstallVersion = getBaseInstallVersion();
			String basePath = FileUtil.localConfigHome() + File.separator + baseInstallVersion + File.separator;
			
			if (RuntimeUtils.isJava9OrBetter()) {
				String path9 = basePath + "bundles-9";
				File dir9 = new File(path9);
				if (dir9.exists() && dir9.isDirectory()) {
					File[] subs = dir9.listFiles();
					if (null != subs && 0 != subs.length) {
						return path9;						
					}
				}
			}

			if (RuntimeUtils.isJava18OrBetter()) {
				String path18 = basePath + "bundles-1.8";
				File dir18 = new File(path18);
				if (dir18.exists() && dir18.isDirectory()) {
					File[] subs = dir18.listFiles();
					if (null != subs && 0 != subs.length) {
						return path18;						
					}
				}
			}

			if (RuntimeUtils.isJava17OrBetter()) {
				String path17 = basePath + "bundles-1.7";
				File dir17 = new File(path17);
				if (dir17.exists() && dir17.isDirectory()) {
					File[] subs = dir17.listFiles();
					if (null != subs && 0 != subs.length) {
						return path17;						
					}
				}
			}
			
			if (RuntimeUtils.isJava16OrBetter()) {
				String path16 = basePath + "bundles-1.6";
				File dir16 = new File(path16);
				if (dir16.exists() && dir16.isDirectory()) {
					File[] subs = dir16.listFiles();
					if (null != subs && 0 != subs.length) {
						return path16;						
					}
				}
			}
			
			// Returned without an existence check; addLocalBundlesDirToPaths then rejects it if
			// missing.
			return basePath + "bundles";
		}

	/**
	 * Folder named by the runtime's bundle JRE string, the same name
	 * moveTransporterJarToCorrectDirectory uses beneath each version folder.
	 */
	private String localBundlesPath() {
		String localBundlesPath = FileUtil.localConfigHome() + File.separator + RuntimeUtils.getBundleJreVersionString();
		return localBundlesPath;
	}

	/**
	 * Fixed "bundles-1.6" folder, the third step of the fallback chain.
	 */
	private String localBundles16Path() {
		String localBundlesPath = FileUtil.localConfigHome() + File.separator + "bundles-1.6";
		return localBundlesPath;
	}

	/**
	 * Legacy folder, the last step of the fallback chain and the source for fixLocalBundles.
	 */
	private String localBundles15Path() {
		String localBundlesPath = FileUtil.localConfigHome() + File.separator + "bundles";
		return localBundlesPath;
	}
			
		/**
		 * Computed once: the resources jar is tried first, then the first readable plist; the
		 * "Unknown" default stays if both fail.
		 */
		private String getBaseInstallVersion() {
			if (baseInstallVersion != null) {
				return baseInstallVersion;
			}
			
			// Set before the lookups, so a failed lookup leaves "Unknown" and not null.
			baseInstallVersion = "Unknown";
			if (!extractBaseInstallVersionFromProperties()) {
				for (String infoPlistPath : infoPlistPaths()) {
					File infoPlist = new File(infoPlistPath);
					if (infoPlist.exists() && infoPlist.canRead()) {
						extractBaseInstallVersionFromInfoPlist(infoPlistPath);
						break;
					}
				}		
			}
			
			return baseInstallVersion;
		}
		
		/**
		 * Reads the version key from the "Properties" entry of the first
		 * com.apple.transporter.resources-*.jar in the first existing OSGi-Bundles folder and
		 * stores it trimmed; returns false if anything is missing, blank or unreadable.
		 */
		private boolean extractBaseInstallVersionFromProperties() {
			File osgiBundles = null;
			// When no candidate exists the variable still holds the last one; listFiles then
			// returns null and the method returns false below.
			for (String osgiBundle : osgiBundlesPaths()) {
				osgiBundles = new File(osgiBundle);
				if (osgiBundles.exists() && osgiBundles.isDirectory()) {
					break;
				}
			}
			if (osgiBundles == null) {
				return false;
			}			
			
			File[] resourceFiles = osgiBundles.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name != null && name.startsWith("com.apple.transporter.resources-") && name.endsWith(".jar");
					}
			});	
			// Checks both a null listing (folder missing) and an empty one.
			if (resourceFiles == null || resourceFiles.length == 0) {
				return false;
			}
			
			ZipFile resourceJar = null;
			try {
				// Takes the first match in listing order when several resource jars exist.
				resourceJar = new ZipFile(resourceFiles[0]);
				ZipEntry buildVersionEntry = resourceJar.getEntry(buildVersionFileName());
				if (buildVersionEntry != null) {
					InputStream buildVersionStream = resourceJar.getInputStream(buildVersionEntry);
					try {
						Properties props = new Properties();
						props.load(buildVersionStream);
						String version = props.getProperty(versionKey());
						if (version != null && version.trim().length() != 0) {
							baseInstallVersion = version.trim();
							return true;
						}
					}
					finally {
						buildVersionStream.close();
					}
				}
			}
			catch (Exception e) {
				log("Unable to extract BaseInstallVersion", e);
			}
			finally {
				if (resourceJar != null) {
					try {
						resourceJar.close();
					}
					catch (IOException e) {
						log("Trouble closing jar", e);
					}
				}
			}
			
			return false;
		}
		
		/**
		 * Reads the value element right after the CFBundleShortVersionString key in the plist and
		 * falls back to CFBundleVersion when that value is "1"; any failure is logged and leaves
		 * the earlier value.
		 */
		private void extractBaseInstallVersionFromInfoPlist(String infoPlistPath) {
			try {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// External entities and DTD loading are switched off, so parsing the plist reads
				// no other files or URLs.
				docBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setAttribute("http://xml.org/sax/features/validation", false);
				docBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
				docBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docBuilderFactory.setValidating(false);
				
				DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(infoPlistPath));
				
				XPathFactory factory = XPathFactory.newInstance();
				factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
				XPath xpath = factory.newXPath();
				// A missing key gives an empty string, since a string XPath result on no match is
				// "", not null.
				XPathExpression expression = xpath.compile("/plist/dict/key[.='CFBundleShortVersionString']/following-sibling::*[1]");
				baseInstallVersion = expression.evaluate(document);
				// Example: a short version of "1" is replaced by the CFBundleVersion value; an
				// empty result is kept.
				if (baseInstallVersion == null || baseInstallVersion.equals("1")) {
					expression = xpath.compile("/plist/dict/key[.='CFBundleVersion']/following-sibling::*[1]");
					baseInstallVersion = expression.evaluate(document);
				}			
			}
			catch (Exception e) {
				log("Unable to extract BaseInstallVersion", e);
			}
		}
		
		/**
		 * Flat layout first, then the bundle layout with a Contents folder; getBaseInstallVersion
		 * uses the first one that is readable.
		 */
		private List<String> infoPlistPaths() {
			return Arrays.asList(
					installationRoot() + File.separatorChar + "Info.plist",
					installationRoot() + File.separatorChar + "Contents" + File.separatorChar + "Info.plist");
		}
		
		/**
		 * Same two layouts for the OSGi-Bundles folder.
		 */
		private List<String> osgiBundlesPaths() {
			return Arrays.asList(
					installationRoot() + File.separatorChar + "share" + File.separatorChar + "OSGi-Bundles",
					installationRoot() + File.separatorChar + File.separatorChar + "Contents" + File.separatorChar + "OSGi-Bundles");
		}
		
		/**
		 * Zip entry name looked up in the resources jar by
		 * extractBaseInstallVersionFromProperties.
		 */
		private String buildVersionFileName() {
			return "Properties";
		}
		
		/**
		 * Property key read from that entry.
		 */
		private String versionKey() {
			return "versionNumber";
		}

	/**
	 * Deletes depth-first, children before their parent, and marks anything that will not delete
	 * for removal at JVM exit; a missing file is ignored.
	 */
	protected void purgeFile(File file) {
		if (file.exists()) {
			// Children go first because File.delete cannot remove a directory that still has
			// entries.
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					purgeFile(f);
				}
			}
			// Because of deleteOnExit, a file can still exist right after this call, which
			// bootstrap checks before writing the ".delete" marker.
			if (!file.delete()) {
				file.deleteOnExit();
			}
		}
	}

	/**
	 * Walks the tree deleting each file and then each directory once its entries are done; the
	 * first failure ends the walk and is only logged, so part of the tree may remain.
	 */
	protected void purgePath(final Path path) {
		try {
			// Failures to read a file are passed to visitFileFailed, which the default visitor
			// rethrows, so they also end the walk.
			Files.walkFileTree(path, new SimpleFileVisitor<Path>(){
			    @Override
			    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException{
			        Files.delete(file);
			        return FileVisitResult.CONTINUE;
			    }
			    @Override
			    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException{
			        // try to delete the file anyway, even if its attributes
			        // could not be read, since delete-only access is
			        // theoretically possible
			        Files.delete(dir);
			        return FileVisitResult.CONTINUE;
			    }
			});
		} catch (NoSuchFileException x) {
			// Fine -- its already gone
		} catch (DirectoryNotEmptyException dnex) {
			// The directory could not be removed because it is not empty, so stop trying
			log("Could not remove directory: " + dnex.getFile() + " it is not empty.", null);
		} catch (IOException iox) {
			// Some other process is using it or we don't have permission to delete it
			log("Could not purge file: " + path.toAbsolutePath(), null);
		}
	}

	/**
	 * Installation paths are resolved against the process working directory, so they depend on
	 * where the launcher was started.
	 */
	private String installationRoot() {
		String path = System.getProperty("user.dir");
		return path;
	}

	/**
	 * Each log method forwards to the logger, which must be set first; computeLoggingEnabled
	 * guarantees that inside bootstrap.
	 */
	private void log(String message) {
		logger.log(message);
	}

	private void log(String message, Throwable ex) {
		logger.log(message, ex);
	}

	/**
	 * Error messages go through the logger's logError; unlike some install messages in bootstrap,
	 * they are not tied to the logging flag here.
	 */
	private void logError(String message, Throwable ex) {
		logger.logError(message, ex);
	}
}
