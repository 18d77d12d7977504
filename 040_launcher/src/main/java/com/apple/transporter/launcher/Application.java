/*
 * Starts a bootstrapper jar in a new class loader after choosing between a copy kept in the user's
 * config folder, which may be freshly downloaded, and a copy found in the installation's lib
 * folder. main removes the launcher-only debug flag, merges launcher.properties into the system
 * properties and sets the HTTP agent. processDataCentersInfo then picks the host that start later
 * reads through the dataCenter field to build download URLs. start fetches a remote SHA-256
 * digest, or an MD5 digest if that fails, and compares it with digests of the two candidate jars
 * computed on a thread pool; it downloads only when neither matches and keeps the downloaded jar
 * only if its version is not below the embedded one. The chosen jar's properties decide which
 * framework and library jars join the loader before Launcher.launchBootstrapper is called
 * reflectively, and its Integer result becomes the exit status.
 */
package com.apple.transporter.launcher;

import com.apple.transporter.launcher.bundle.BundleLocator;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.launcher.util.StringUtil;
import com.apple.transporter.launcher.osgi.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Application {

	/**
	 * Host chosen by processDataCentersInfo; it is the fallback static-content host, and the host
	 * of an explicit bootstrapper URL is checked against it.
	 */
	private String dataCenter;
	private static final String DEFAULT_DATA_CENTER = "contentdelivery.itunes.apple.com";

	/**
	 * Cached pattern plus the source text it was compiled from, so compiledPatternForJarVersion
	 * recompiles only when the system property changes that source.
	 */
	private static Pattern compiledPatternForJarVersion;
	private static String compiledPatternForJarVersionSource;
	/**
	 * Starts from the debugLauncher system property, and main can switch it on from a
	 * -DdebugLauncher argument whose text contains "=true".
	 */
	private static boolean debugLauncher;
	/**
	 * Runs the checksum and remote-digest tasks in parallel; start shuts it down once the jar
	 * choice is made.
	 */
	private final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

	static {
		FileSystems.getDefault();
		// Boolean.getBoolean is true only when the property text equals "true", ignoring case.
		debugLauncher = Boolean.getBoolean("debugLauncher");
	}

	/**
	 * Only main creates an instance, and it calls processDataCentersInfo before start, so
	 * dataCenter is set before any URL is built.
	 */
	private Application() {
	}

	private String osgiBootstrapperJarFileName() {
		// Name of the cached copy inside the config folder's lib directory.
		return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarFileName", "osgibootstrapper.jar");
	}

	/**
	 * A blank or unset property falls back to dataCenter, and the result always ends with a slash
	 * so that paths such as lib/ can be appended directly.
	 */
	private String defaultStaticUrlPrefix() {
		String staticContentHost = System.getProperty("DataCenter.static.content");
		if (null == staticContentHost || staticContentHost.trim().isEmpty()) {
			staticContentHost = dataCenter;
		}
		return "https://" + staticContentHost + "/" + "transporter" + "/";
	}

	/**
	 * With no override the URL is the static prefix plus lib/ and the jar name. An override must
	 * parse as a URI and have both a host and a scheme, or an IllegalArgumentException ends start.
	 * A host that differs from dataCenter only prints a warning. start also calls this from pool
	 * threads to build the .sha256 and .md5 URLs, so these checks and warnings can run again
	 * there.
	 */
	private URI osgiBootstrapperJarURI() {
		String urlProperty = System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarUrl");
		if (null == urlProperty || urlProperty.isBlank()) {
			return URI.create(defaultStaticUrlPrefix() + "lib/" + "osgibootstrapper.jar");
		}
		urlProperty = urlProperty.trim();
		URI uri = URI.create(urlProperty);
		String host = uri.getHost();
		if (null == host) {
			throw new IllegalArgumentException("The host component of the osgiBootstrapperJarUrl property is null: " + uri.toString());
		}
		if (!host.equalsIgnoreCase(dataCenter)) {
			System.err.println("WARN: The property com.apple.transporter.FrameworkLoader.osgiBootstrapperJarUrl points to a different datacenter.");
			System.err.println("WARN: DataCenter = " + dataCenter + ", URL = " + urlProperty);
		}
		if (null == uri.getScheme()) {
			throw new IllegalArgumentException("The scheme component of the osgiBootstrapperJarUrl property is null: " + uri.toString());
		}
		return uri;
	}

	/**
	 * Substring that marks a file as a bootstrapper jar, both when finding the embedded copy and
	 * when leaving such jars out of the extra library list.
	 */
	private String osgiBootstrapperJarSearchString() {
		return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarSearchString", "osgibootstrapper");
	}

	/**
	 * Each Optional holds a whole raw argument, for example -DDataCenters=a,b, and not just its
	 * value.
	 */
	private void processDataCentersInfo(Optional<String> optDataCenters, Optional<String> optIgnoreDataCenters) {
		boolean ignoreDataCenters = false;
		Runnable debugDataCenters = () -> {
			System.getProperties().entrySet().forEach(entry -> {
				if (((String) entry.getKey()).startsWith("DataCenter")) {
					System.err.println("INFO: Setting System property: " + entry.getKey() + " = " + entry.getValue());
				}
			});
		};
		List<String> dataCenters = new ArrayList<String>();
		if (optDataCenters.isPresent()) {
			String[] propSplit = optDataCenters.get().split("=");
			// Exactly one '=' is required. Because split drops trailing empty strings,
			// "-DDataCenters=" with nothing after it also gives length 1 and exits with status 1.
			if (propSplit.length != 2) {
				System.err.println("The -DDataCenters property is set incorrectly: " + optDataCenters.get());
				System.exit(1);
			}
			// Blank entries are dropped, so " a , ,b" yields [a, b], which is joined below as
			// "a,b".
			final String[] dataCentersSplit = propSplit[1].split(",");
			for (String dc : dataCentersSplit) {
				dc = dc.trim();
				if (!dc.isEmpty()) {
					dataCenters.add(dc);
				}
			}
		}
		if (optIgnoreDataCenters.isPresent()) {
			// Matches "=true" in any letter case, so -DignoreDataCenters=TRUE counts as true.
			ignoreDataCenters = optIgnoreDataCenters.get().toLowerCase().contains("=true");
		}
		// With no usable entry the default host is used and none of the DataCenters properties are
		// set.
		if (dataCenters.isEmpty()) {
			dataCenter = DEFAULT_DATA_CENTER;
			if (ignoreDataCenters) {
				System.err.println("WARN: -DignoreDataCenter property is not valid without -DDataCenters, ignoring this property");
			}
		} else {
			StringBuilder sb = new StringBuilder();
			for (final Iterator<String> it = dataCenters.iterator(); it.hasNext();) {
				sb.append(it.next());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			final String dcProperty = sb.toString();
			System.setProperty("DataCenters", dcProperty);
			System.setProperty("DataCenters.ignore", String.valueOf(ignoreDataCenters));
			System.setProperty("DataCenters.setBy", "launcher");
			// The first listed entry becomes the primary host for downloads.
			dataCenter = dataCenters.get(0);
			final String dataCenterLC = dataCenter.toLowerCase();
			if (dataCenterLC.contains("local-contentdelivery")) {
				Optional<String> dataCenterScheme = Optional.empty();
				try {
					final URI uri = URI.create(dataCenter);
					dataCenterScheme = Optional.ofNullable(uri.getScheme());
					if (dataCenterScheme.isPresent()) {
						dataCenter = uri.getHost();
						dataCenters.clear();
						dataCenters.add(dataCenter);
						System.setProperty("DataCenters", dataCenter);
						dataCenterScheme.ifPresent(scheme -> System.setProperty("DataCenter.scheme", scheme));
						final int dataCenterPort = uri.getPort();
						if (dataCenterPort > 0) {
							System.setProperty("DataCenter.port", String.valueOf(dataCenterPort));
						}
					}
				} catch (Exception e) {
					// not a URI; keep the data center as given
				}
				// In this mode static content always comes from the default host, and the ignore
				// flag is forced on whatever the argument said.
				System.setProperty("DataCenter.static.content", DEFAULT_DATA_CENTER);
				System.setProperty("DataCenters.ignore", String.valueOf(true));
				System.setProperty("DataCenters.setBy", "launcher");
				System.err.println("WARN: Smart Client running in development mode, ignoring smart client overrides");
				debugDataCenters.run();
			} else {
				// Outside development mode, static content is served by the primary data center.
				System.setProperty("DataCenter.static.content", dataCenter);
			}
			System.setProperty("DataCenter.static.content.setBy", "launcher");
		}
		// In development mode with debugging on, the DataCenter properties are printed twice, once
		// above and once here.
		if (debugLauncher) {
			debugDataCenters.run();
		}
	}

	/**
	 * Returns 1 at once when there is no local config home, since the cached jar lives there.
	 */
	private int start(final String[] argv) {
		int exitStatus = 0;
		if (FileUtil.localConfigHome() == null)
			return 1;

		// Copies a -Dname=value argument into the system properties before anything below reads
		// them. An argument whose value holds another '=', such as -Dx=a=b, splits into three
		// parts and is ignored.
		BiConsumer<String, String> preParsePropertySetter = (argument, propName) -> {
			final String propertyArgStart = "-D" + propName + "=";
			if (argument.startsWith(propertyArgStart)) {
				String[] split = argument.split("=");
				if (split.length == 2) {
					System.setProperty(propName, split[1].trim());
				}
			}
		};
		// The first property is read by osgiBootstrapperJarURI just below, so it must be set
		// first.
		for (final String arg : argv) {
			preParsePropertySetter.accept(arg, "com.apple.transporter.FrameworkLoader.osgiBootstrapperJarUrl");
			preParsePropertySetter.accept(arg, "com.apple.transporter.updater.repository.url");
		}
		// The parent is the platform loader, or the bootstrap loader if that lookup returns null.
		// In either case the application class path is not searched through the parent, so classes
		// come from the URLs added below. The loader is closed when launchBootstrapper returns.
		try (LauncherClassLoader cl = new LauncherClassLoader(new URL[0], getPlatformClassLoader());) {
			final File localJarFolder = new File(FileUtil.localConfigHome(), "lib");
			if (!localJarFolder.exists())
				localJarFolder.mkdir();

			final File localJarFile = new File(localJarFolder, osgiBootstrapperJarFileName());
			// Both digests start computing now and are only awaited after the remote digest
			// arrives. In each Pair the left value is compared with MD5 text and the right with
			// SHA-256 text.
			final CompletableFuture<Pair<String, String>> localChecksumFuture = checksums(cachedThreadPool, localJarFile);
			final File embeddedJarFile = embeddedOSGiBootstrapperJarFile();
			final CompletableFuture<Pair<String, String>> embeddedChecksumFuture = checksums(cachedThreadPool, embeddedJarFile);
			// Built before any waiting, so a malformed override fails start before any digest is
			// fetched.
			final URL jarUrl = osgiBootstrapperJarURI().toURL();

			final CompletableFuture<String> remoteSha256ChecksumFuture = new CompletableFuture<>();
			// urlToString returns null on any IOException, so a missing .sha256 file completes the
			// future with null rather than exceptionally.
			cachedThreadPool.submit(() -> {
				try {
					final URL jarSha256Url = new URL(osgiBootstrapperJarURI().toString() + ".sha256");
					final String remoteSha256Text = urlToString(jarSha256Url);
					remoteSha256ChecksumFuture.complete(remoteSha256Text);
				} catch (MalformedURLException mux) {
					remoteSha256ChecksumFuture.completeExceptionally(mux);
				}
			});
			// Blocks until the SHA-256 fetch finishes. MD5 is fetched only when that text is null;
			// otherwise the MD5 future is completed with null so later get calls return at once.
			final String remoteSha256 = remoteSha256ChecksumFuture.get();
			final CompletableFuture<String> remoteMd5ChecksumFuture = new CompletableFuture<>();
			if (null == remoteSha256) {
				cachedThreadPool.submit(() -> {
					try {
						final URL jarMd5Url = new URL(osgiBootstrapperJarURI().toString() + ".md5");
						final String remoteMd5 = urlToString(jarMd5Url);
						remoteMd5ChecksumFuture.complete(remoteMd5);
					} catch (MalformedURLException mux) {
						remoteMd5ChecksumFuture.completeExceptionally(mux);
					}
				});
			} else {
				remoteMd5ChecksumFuture.complete(null);
			}

			boolean shouldUseDownloadedJar = false;
			boolean shouldUseEmbeddedJar = false;
			// The cached local copy is preferred over the embedded one when both match the remote
			// digest.
			if (null != remoteSha256) {
				if (Objects.equals(remoteSha256, localChecksumFuture.get().right)) {
					shouldUseDownloadedJar = true;
				} else if (Objects.equals(remoteSha256, embeddedChecksumFuture.get().right)) {
					shouldUseEmbeddedJar = true;
				}
			} else {
				if (Objects.equals(localChecksumFuture.get().left, remoteMd5ChecksumFuture.get())) {
					shouldUseDownloadedJar = true;
				} else if (Objects.equals(embeddedChecksumFuture.get().left, remoteMd5ChecksumFuture.get())) {
					shouldUseEmbeddedJar = true;
				}
			}

			// we don't need the cached thread pool any longer.
			cachedThreadPool.shutdown();
			// Downloads to a random temporary name in the same folder and checks it against the
			// same remote digest. Only a match replaces the cached copy, by rename. A mismatch
			// deletes the temporary file and leaves the old copy as it was. An IOException is
			// printed and start falls back to the embedded jar.
			if (!shouldUseDownloadedJar && !shouldUseEmbeddedJar) {
				try {
					Pair<String, String> downloadChecksums = Pair.of(null, null);
					final File localJarFileTemp = new File(localJarFolder, UUID.randomUUID().toString() + "-osgibootstrapper-jar");
					if (debugLauncher) {
						System.err.println("INFO: Downloading osgibootstrapper from: " + jarUrl.toString());
					}
					final InputStream in = jarUrl.openStream();
					final OutputStream out = Files.newOutputStream(localJarFileTemp.toPath());
					downloadChecksums = FileUtil.md5AndSha256WhileCopying(in, out);
					boolean downloadOk = false;
					if (null != remoteSha256) {
						if (Objects.equals(remoteSha256, downloadChecksums.right)) {
							downloadOk = true;
						}
					} else {
						if (Objects.equals(remoteMd5ChecksumFuture.get(), downloadChecksums.left)) {
							downloadOk = true;
						}
					}
					if (downloadOk) {
						if (localJarFile.exists()) {
							localJarFile.delete();
						}
						localJarFileTemp.renameTo(localJarFile);
						shouldUseDownloadedJar = true;
					} else {
						localJarFileTemp.delete();
					}
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			}

			// The embedded properties are always read, because the downloaded jar's version is
			// compared against them.
			final URL embeddedOSGiBootstrapperJarURL = embeddedOSGiBootstrapperJarURL();
			final Properties embeddedProperties = getBootstrapperProperties(embeddedOSGiBootstrapperJarURL);
			final Version embeddedVersion = getVersionFromProperties(embeddedProperties, "bootstrapper.buildVersion", "bootstrapper.version");

			if (debugLauncher) {
				System.err.println("should use downloaded jar: " + String.valueOf(shouldUseDownloadedJar));
				System.err.println("embeddedOSGiBootstrapperJarURL: " + embeddedOSGiBootstrapperJarURL);
				System.err.println("embeddedVersion: " + embeddedVersion);
			}
			Properties downloadedProperties;
			// A compareTo result of zero or more keeps the downloaded jar, so equal versions still
			// prefer it.
			if (shouldUseDownloadedJar) {
				downloadedProperties = getBootstrapperProperties(localJarFile.toURI().toURL());
				Version downloadVersion = getVersionFromProperties(downloadedProperties, "bootstrapper.buildVersion", "bootstrapper.version");
				// the downloaded jar is only used when it is not older than the embedded one
				int versionComparisonResult = downloadVersion.compareTo(embeddedVersion);
				shouldUseDownloadedJar = (versionComparisonResult >= 0);
				if (debugLauncher) {
					System.err.println("downloadVersion: " + downloadVersion);
					System.err.println("should use downloaded jar2: " + String.valueOf(shouldUseDownloadedJar));
				}
			} else {
				// An empty object so the debug dump below always has something to print.
				downloadedProperties = new Properties();
			}
			if (debugLauncher) {
				System.err.println("embeddedProperties");
				dumpSortedProperties(embeddedProperties);
				System.err.println("downloadedProperties");
				dumpSortedProperties(downloadedProperties);
			}


			URL jarFileUrl;
			OSGiFrameworkInfo frameworkInfo;
			Properties bootstrapperProperties;
			// The chosen jar's own properties pick the framework and are also passed on to the
			// bootstrapper.
			if (shouldUseDownloadedJar) {
				jarFileUrl = localJarFile.toURI().toURL();
				frameworkInfo = extractOSGiFrameworkInfo(downloadedProperties);
				bootstrapperProperties = downloadedProperties;
			} else {
				jarFileUrl = embeddedOSGiBootstrapperJarURL();
				frameworkInfo = extractOSGiFrameworkInfo(embeddedProperties);
				bootstrapperProperties = embeddedProperties;
			}
			// Fills frameworkInfo.jarFile through BundleLocator. The loader URLs themselves come
			// from urlsNeededByOSGiBootstrapper.
			loadOSGiFramework(frameworkInfo);
			final List<URL> neededJars = urlsNeededByOSGiBootstrapper(frameworkInfo);
			final List<URL> allNeededJars = new ArrayList<URL>(neededJars);
			// The chosen bootstrapper jar goes in last, after the framework and library jars.
			allNeededJars.add(jarFileUrl);

			if (debugLauncher)
				System.err.println("jars:");
			for (URL jar : allNeededJars) {
				cl.addURL(jar);
				if (debugLauncher)
					System.err.println("\t" + jar);
			}
			// Code in the launched bootstrapper that uses the context class loader sees cl. The
			// finally block restores the old loader even if the invocation throws.
			final ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(cl);

				// Loaded by name through cl, so Launcher and everything it references resolve
				// against the jars just added, not the loader that loaded Application.
				final Class<?> launcherClass = cl.loadClass(Launcher.class.getName());
				final Method method = launcherClass.getDeclaredMethod("launchBootstrapper", new Class[] { String[].class, Properties.class });

				final Object instance = launcherClass.getDeclaredConstructor().newInstance();
				final Object result = method.invoke(instance, new Object[] { argv, bootstrapperProperties });
				// A result that is not an Integer, such as null, leaves the exit status at 0.
				if (result instanceof Integer) {
					exitStatus = (Integer) result;
				}
			} finally {
				Thread.currentThread().setContextClassLoader(savedLoader);
			}

		} catch (Exception e) {
			// Any failure, including an exceptional checksum future surfacing through get, is
			// printed and turned into status 1.
			e.printStackTrace(System.err);
			exitStatus = 1;

		}
		return exitStatus;

	}

	private void dumpSortedProperties(Properties properties) {
		// TreeSet needs comparable keys; properties loaded from a stream have String keys.
		final SortedSet<Object> sortedKeys = new TreeSet<>(properties.keySet());
		for (final Object key : sortedKeys) {
			final Object value = properties.get(key);
			System.err.println("\t" + key + ": " + value);
		}
	}

	/**
	 * Framework choices read from the bootstrapper's properties; jarFile stays null until
	 * loadOSGiFramework finds a framework jar.
	 */
	private static class OSGiFrameworkInfo {
		public boolean shouldLoadOSGi;
		public boolean needsOtherLauncherLibs;
		public String flavor;
		public String jarPrefix;
		public String versionRange;
		public File jarFile;
	}

	/**
	 * The flavor selects the key names: flavor "x" reads "x.framework.jar.prefix" and
	 * "x.versionRange". Missing keys fall back to the default flavor's values even when another
	 * flavor is named. Both flags default to true, and parseBoolean treats any text other than
	 * "true", ignoring case, as false.
	 */
	private OSGiFrameworkInfo extractOSGiFrameworkInfo(Properties properties) {
		// defaults used when the properties are missing
		String defaultFlavor = "felix";
		String felixOsgiFrameworkJarPrefix = "org.apache.felix.main";
		String felixOsgiFrameworkVersionRange = "[3.0.7,4)";
		String osgiFlavor = properties.getProperty("osgi.flavor", defaultFlavor);
		String osgiFrameworkJarPrefix = properties.getProperty(osgiFlavor + ".framework.jar.prefix", felixOsgiFrameworkJarPrefix);
		String osgiFrameworkVersionRange = properties.getProperty(osgiFlavor + ".versionRange", felixOsgiFrameworkVersionRange);
		OSGiFrameworkInfo result = new OSGiFrameworkInfo();
		result.shouldLoadOSGi = Boolean.parseBoolean(properties.getProperty("launcher.load.osgi", "true"));
		result.needsOtherLauncherLibs = Boolean.parseBoolean(properties.getProperty("bootstrapper.needsOtherLauncherLibs", "true"));
		result.flavor = osgiFlavor;
		result.jarPrefix = osgiFrameworkJarPrefix;
		result.versionRange = osgiFrameworkVersionRange;

		if (debugLauncher) {
			System.err.println("osgiFramework: " + result.jarPrefix);
			System.err.println("osgiFrameworkVersionRange: " + result.versionRange);
		}

		return result;
	}

	/**
	 * jarFile stays null when OSGi loading is off or nothing is found. runVersion may be null when
	 * the property is unset.
	 */
	private OSGiFrameworkInfo loadOSGiFramework(OSGiFrameworkInfo info) throws MalformedURLException {
		if (!info.shouldLoadOSGi) {
			return info;
		}
		// should we load a specific OSGI framework version
		String runVersion = System.getProperty("com.apple.transporter.runVersion");

		BundleLocator locator = new BundleLocator(bundleSearchPaths(), runVersion, info.jarPrefix);
		File osgiFrameworkJarFile = locator.locateOsgiFramework(info.versionRange);

		if (debugLauncher) {
			if (null != osgiFrameworkJarFile) {
				System.err.println("OSGi Framework: " + osgiFrameworkJarFile.getAbsolutePath());
			} else {
				System.err.println("Could not find osgiFramework: " + info.jarPrefix);
				System.err.println("Could not find osgiFrameworkVersionRange: " + info.versionRange);
			}
		}
		info.jarFile = osgiFrameworkJarFile;
		return info;
	}

	/**
	 * A missing file yields an already-completed (null, null) pair without using the executor.
	 * Otherwise the digest runs on the executor, and any failure completes the future
	 * exceptionally, so get in start throws.
	 */
	protected CompletableFuture<Pair<String, String>> checksums(final ExecutorService executor, final File file) {
		if (null == file || !file.exists()) {
			return CompletableFuture.<Pair<String, String>> completedFuture(Pair.of(null, null));
		}
		final CompletableFuture<Pair<String, String>> future = new CompletableFuture<Pair<String, String>>();
		executor.submit(() -> {
			try {
				final InputStream is = Files.newInputStream(file.toPath());
				final Pair<String, String> checksums = FileUtil.md5AndSha256InputStream(is);
				future.complete(checksums);
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		});
		return future;
	}

	/**
	 * Reads the whole body and trims it, so a trailing newline does not matter. The trimmed text
	 * must equal the hex digest exactly to match. Any IOException returns null, which start reads
	 * as digest unavailable.
	 */
	private String urlToString(URL url) {
		try (InputStream in = url.openStream();) {
			final String result = toString(in);
			return result.trim();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Copies all bytes and returns their MD5 digest as hex, or null if MD5 is not available.
	 */
	private String copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			byte[] digestBytes = FileUtil.copyStreamReturningDigest(in, out, "MD5");
			return StringUtil.byteArrayToHexString(digestBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace(System.err);
			return null;
		}
	}

	/**
	 * Decodes with the platform default charset.
	 */
	private String toString(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return new String(out.toByteArray());
	}

	/**
	 * Sorts the files in the lib folder into groups. Names containing the framework prefix are
	 * added only when OSGi loading is on. Every other file is added when needsOtherLauncherLibs is
	 * set, except bootstrapper jars, so start adds only the chosen copy. Returns null when the
	 * folder lists no files.
	 */
	private List<URL> urlsNeededByOSGiBootstrapper(final OSGiFrameworkInfo frameworkInfo) throws MalformedURLException {
		List<File> filesUnderRootPaths = filesUnderRootPaths();
		if (filesUnderRootPaths == null || filesUnderRootPaths.size() == 0) {
			return null;
		}

		String osgiBootstrapperJarSearchString = osgiBootstrapperJarSearchString();
		List<URL> urlList = new ArrayList<>();
		for (File aFile : filesUnderRootPaths) {
			if (aFile.isFile()) {
				String fname = aFile.getName();
				URL fileURL = aFile.toURI().toURL();
				if (fname.contains(frameworkInfo.jarPrefix)) {
					if (frameworkInfo.shouldLoadOSGi) {
						urlList.add(fileURL);
					}
				} else if (frameworkInfo.needsOtherLauncherLibs) {
					if (!fname.contains(osgiBootstrapperJarSearchString)) {
						urlList.add(fileURL);
					}
				}
			}
		}
		return urlList;
	}

	/**
	 * Adds lib and share/OSGi-Bundles under the working directory, each only when it exists.
	 */
	private List<File> bundleSearchPaths() {
		final List<File> searchPaths = new ArrayList<File>();
		String installationRoot = installationRoot();
		File root = new File(installationRoot);
		if (root.exists()) {
			File lib = new File(root, "lib");
			if (lib.exists()) {
				searchPaths.add(lib);
			}
			File share = new File(root, "share");
			File bundles = new File(share, "OSGi-Bundles");
			if (bundles.exists()) {
				searchPaths.add(bundles);
			}
		}
		return searchPaths;
	}

	/**
	 * The working directory is the installation root, so the launcher has to be started from the
	 * installation folder.
	 */
	private String installationRoot() {
		final String path = System.getProperty("user.dir");
		return path;
	}

	private List<String> rootFilePaths() {
		List<String> paths = new ArrayList<>();
		paths.add(installationRoot() + File.separatorChar + "lib" + File.separatorChar);
		return paths;
	}

	/**
	 * listFiles is not recursive, so only direct entries of lib are returned. It returns null
	 * rather than an empty list.
	 */
	private List<File> filesUnderRootPaths() {
		List<String> rootFilePaths = rootFilePaths();
		if (rootFilePaths == null || rootFilePaths.size() == 0) {
			return null;
		}

		List<File> filesUnderRootPaths = new ArrayList<>();
		for (String aRootFilePath : rootFilePaths) {
			File aFile = new File(aRootFilePath);
			File[] files = aFile.listFiles();
			List<File> filesList = Arrays.asList(files);
			filesUnderRootPaths.addAll(filesList);
		}

		if (filesUnderRootPaths == null || filesUnderRootPaths.size() == 0) {
			return null;
		}

		return filesUnderRootPaths;
	}

	/**
	 * A single candidate is returned without parsing its name. Several candidates are ranked by
	 * the version in their file names, and only names that match the version pattern can be
	 * chosen.
	 */
	private File embeddedOSGiBootstrapperJarFile() {
		File foundJar = null;
		List<File> filesUnderRootPaths = filesUnderRootPaths();
		if (filesUnderRootPaths == null || filesUnderRootPaths.size() == 0) {
			if (debugLauncher) {
				System.err.println("embeddedOSGiBootstrapperJarURL: no filesUnderRootPaths found");
			}
			return foundJar;
		}

		List<File> osgiBootstrapperJarFiles = new ArrayList<>();
		for (File aFile : filesUnderRootPaths) {
			if (!aFile.isDirectory() && aFile.getName().contains(osgiBootstrapperJarSearchString())) {
				osgiBootstrapperJarFiles.add(aFile);
			}
		}

		if (debugLauncher) {
			System.err.println("osgiBootstrapperJarFiles:");
			for (File f : osgiBootstrapperJarFiles) {
				System.err.println("\t" + f.getAbsolutePath());
			}
		}

		if (osgiBootstrapperJarFiles.size() == 0) {
			return foundJar;
		}

		if (osgiBootstrapperJarFiles.size() == 1) {
			foundJar = osgiBootstrapperJarFiles.get(0);
			return foundJar;
		}

		// find file with biggest version #.
		foundJar = findOSGiBootstrapperFileWithBiggestVersion(osgiBootstrapperJarFiles);
		if (foundJar != null) {
			return foundJar;
		}
		return null;
	}

	private URL embeddedOSGiBootstrapperJarURL() throws MalformedURLException {
		File foundJar = embeddedOSGiBootstrapperJarFile();
		if (null == foundJar) {
			return null;
		} else {
			return foundJar.toURI().toURL();
		}
	}

	/**
	 * biggestVersion starts as "", so the first name that parses wins at first. Names the pattern
	 * does not match give null and are skipped. maxVersion returns its second argument on a tie,
	 * so of two equal versions the later file in listing order wins. For example,
	 * "osgibootstrapper-1.10.jar" against "osgibootstrapper-1.9.jar" compares 1 with 1, then "."
	 * with ".", then 10 with 9, so 1.10 is chosen.
	 */
	private File findOSGiBootstrapperFileWithBiggestVersion(List<File> osgiBootstrapperJarFiles) {
		if (osgiBootstrapperJarFiles == null || osgiBootstrapperJarFiles.size() == 0) {
			return null;
		}

		String biggestVersion = "";
		File fileWithBiggestVersion = null;

		String tempVersion = null;
		String maxVersion = null;
		for (File aFile : osgiBootstrapperJarFiles) {
			tempVersion = null;
			try {
				tempVersion = versionNumberFromFilename(aFile);
			} catch (IllegalStateException ise) {
				tempVersion = null;
			}
			maxVersion = maxVersion(biggestVersion, tempVersion);
			if (tempVersion != null && maxVersion.equals(tempVersion)) {
				biggestVersion = tempVersion;
				fileWithBiggestVersion = aFile;
			}
		}

		return fileWithBiggestVersion;
	}

	private String maxVersion(String s1, String s2) {
		// Returns s2 when the two compare equal, which is what lets the later equal file win in
		// the loop above.
		return ((new MZVersionStringComparator()).compare(s1, s2) <= 0 ? s2 : s1);
	}

	private String versionNumberFromFilename(File aFile) {
		if (aFile == null) {
			return null;
		}
		// If find fails, group throws IllegalStateException, which the caller turns into null. A
		// custom pattern must define capture group 1.
		Matcher aMatcher = compiledPatternForJarVersion().matcher(aFile.getName());
		aMatcher.find();
		return aMatcher.group(1);
	}

	private Pattern compiledPatternForJarVersion() {
		// A non-empty system property replaces this default; its group 1 must capture the version
		// text.
		String patternSource = "osgibootstrapper-([0-9]+(\\.[0-9]+)*)\\.jar";
		String p = System.getProperty("com.apple.transporter.FrameworkLoader.regexPatternForJarVersion");
		if (p != null && p.length() > 0) {
			patternSource = p;
		}
		if (compiledPatternForJarVersion == null || (patternSource != null && !patternSource.equals(compiledPatternForJarVersionSource))) {
			compiledPatternForJarVersion = Pattern.compile(patternSource);
			compiledPatternForJarVersionSource = patternSource;
		}

		return compiledPatternForJarVersion;
	}

	/**
	 * Splits each string into runs of digits and non-digits and compares them run by run. Digit
	 * runs are compared as ints and other runs as text. A string that is a prefix of the other
	 * sorts lower, so "1.2" is less than "1.2.1". null is treated as "".
	 */
	private class MZVersionStringComparator implements Comparator<String> {
		private Pattern DigitSplittingPattern = Pattern.compile("(\\d+|\\D+)");

		@Override
		public int compare(String o1, String o2) {
			if (null == o1) {
				o1 = "";
			}
			if (null == o2) {
				o2 = "";
			}
			return _compare(o1, o2);
		}

		private int _compare(String s1, String s2) {
			Matcher m1 = DigitSplittingPattern.matcher(s1);
			Matcher m2 = DigitSplittingPattern.matcher(s2);

			int result = 0;
			while (true) {
				boolean matchFound1 = m1.find();
				boolean matchFound2 = m2.find();

				if (!matchFound1 || !matchFound2) {
					// Gives 1 if only s1 still has a run, -1 if only s2 has one, and 0 if both
					// ended together.
					result = (matchFound1 ? 1 : 0) - (matchFound2 ? 1 : 0);
					break;
				}
				String sub1 = m1.group();
				String sub2 = m2.group();
				if (Character.isDigit(sub1.charAt(0)) && Character.isDigit(sub2.charAt(0))) {
					result = Integer.parseInt(sub1) - Integer.parseInt(sub2);
				} else {
					result = sub1.compareTo(sub2);
				}
				if (result != 0) {
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Reads the osgibootstrapper.properties entry from the jar. A missing entry or an unreadable
	 * jar leaves the returned Properties empty.
	 */
	private Properties getBootstrapperProperties(URL url) {
		Properties props = new Properties();
		File file = null;
		try {
			file = new File(url.toURI());
		} catch (URISyntaxException e) {
			e.printStackTrace(System.err);
		}
		try (JarFile bootstrapperJar = new JarFile(file);) {
			final JarEntry entry = bootstrapperJar.getJarEntry("osgibootstrapper.properties");
			if (null != entry) {
				try (final InputStream is = bootstrapperJar.getInputStream(entry);) {
					props.load(is);
				}
			}
		} catch (IOException iox) {
			if (debugLauncher) {
				iox.printStackTrace(System.err);
			}
		}
		return props;
	}

	/**
	 * Tries versionKey, then alternateVersion, then "0.0.0", so a jar without either key ranks at
	 * the bottom.
	 */
	private Version getVersionFromProperties(final Properties props, final String versionKey, final String alternateVersion) {
		String v = props.getProperty(versionKey);
		if (null == v) {
			v = props.getProperty(alternateVersion, "0.0.0");
		}
		return new Version(v);
	}

	/**
	 * Looked up by reflection. Any failure returns null, which makes the bootstrap loader the
	 * parent of the launcher loader.
	 */
	private ClassLoader getPlatformClassLoader() {
		Method getPlatformClassLoaderMethod;
		try {
			getPlatformClassLoaderMethod = ClassLoader.class.getMethod("getPlatformClassLoader");
			if (null == getPlatformClassLoaderMethod) {
				return null;
			}
			return (ClassLoader) getPlatformClassLoaderMethod.invoke(null);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * putIfAbsent keeps any value already set, such as from a command-line -D option, so
	 * launcher.properties only fills the gaps.
	 */
	private static void loadLauncherProps() {
		try (final InputStream is = Application.class.getClassLoader().getResourceAsStream("launcher.properties");) {
			final Properties props = new Properties();
			props.load(is);
			props.entrySet().forEach(entry -> {
				final Object key = entry.getKey();
				final Object value = entry.getValue();
				if (null == System.getProperties().putIfAbsent(key, value)) {
					if (debugLauncher) {
						System.err.println("Setting property: " + key + " to: " + value);
					}
				}
			});
		} catch (IOException iox) {
			iox.printStackTrace();
		}
	}

	/**
	 * Builds "name/version (os; os version; arch)". It must run after loadLauncherProps so that
	 * launcher.buildVersion can come from launcher.properties.
	 */
	private static void setUserAgent() {
		final String launcherVersion = System.getProperty("launcher.buildVersion");
		StringBuilder userAgent = new StringBuilder();
		userAgent.append("iTMSTransporter").append("/").append(launcherVersion);
		userAgent.append(" ").append("(").append(System.getProperty("os.name")).append("; ");
		userAgent.append(System.getProperty("os.version")).append("; ");
		userAgent.append(System.getProperty("os.arch")).append(")");
		System.setProperty("http.agent", userAgent.toString());
	}

	/**
	 * Options are matched by their lowercased prefix, and the last occurrence of each wins. Only
	 * the debug flag is removed; the data-center arguments stay in the list passed on to the
	 * bootstrapper.
	 */
	public static void main(String[] args) {
		Optional<String> optDebugLauncher = Optional.empty();
		Optional<String> optDataCenters = Optional.empty();
		Optional<String> optIgnoreDataCenters = Optional.empty();
		final List<String> argList = new ArrayList<>(args.length);
		if (null != args && args.length > 0) {
			// Prints the Java version and exits with the major version number as the process
			// status.
			if ("java-version".equalsIgnoreCase(args[0])) {
				int javaMajorVersion = RuntimeUtils.getJavaMajorVersion();
				System.err.println("java version \"" + System.getProperty("java.version") + "\"");
				System.exit(javaMajorVersion);
			}
			for (final String arg : args) {
				boolean keepArg = true;
				final String lcArg = arg.toLowerCase();
				if (lcArg.startsWith("-ddatacenters=")) {
					optDataCenters = Optional.of(arg);
				} else if (lcArg.startsWith("-dignoredatacenters=")) {
					optIgnoreDataCenters = Optional.of(arg);
				} else if (lcArg.startsWith("-ddebuglauncher=")) {
					optDebugLauncher = Optional.of(arg);
					keepArg = false;
				}
				if (keepArg) {
					argList.add(arg);
				}
			}
			// Unlike the ignore flag, "=true" is matched here with its letter case as written. The
			// flag is also published as a system property for later readers.
			if (optDebugLauncher.isPresent() && optDebugLauncher.get().contains("=true")) {
				debugLauncher = true;
				System.setProperty("debugLauncher", String.valueOf(debugLauncher));
			}
			if (debugLauncher) {
				for (final String arg : args) {
					System.err.println("arg: " + arg);
				}
			}
		}

		final String[] fixedArgs = argList.stream().toArray(String[]::new);

		// Properties are merged before the data centers are processed and start runs, so the
		// settings they hold are already in place.
		loadLauncherProps();
		setUserAgent();

		Application app = new Application();

		app.processDataCentersInfo(optDataCenters, optIgnoreDataCenters);

		int exitStatus = app.start(fixedArgs);
		if (debugLauncher) {
			System.err.println("DEBUG: launcher exiting with a status of " + String.valueOf(exitStatus));
		}
		// System.exit ends the JVM even if non-daemon threads are still running.
		System.exit(exitStatus);
	}

}
