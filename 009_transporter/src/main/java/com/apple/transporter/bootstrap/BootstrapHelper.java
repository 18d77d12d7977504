/*
 * Works out which installed version of the program to run and builds the class loader that will
 * host an OSGi framework for it. setupClassLoader drives the whole sequence: it records the
 * installed resource-bundle versions, loads bootstrap properties if none were passed in, sets the
 * bootstrapper version and HTTP user agent, refreshes versioned directories under the local config
 * home, picks a run version and a framework flavor, and then either keeps the current loader or
 * adds the framework jar to one. The version getters throw until setupClassLoader or the protected
 * setters have filled them in, so computeVersionToRun depends on that order.
 */
package com.apple.transporter.bootstrap;

import com.apple.transporter.launcher.LauncherClassLoader;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.launcher.util.osgi.Version;
import com.apple.transporter.launcher.util.osgi.VersionRange;
import com.apple.transporter.misc.BundleLocationInfo;
import com.apple.transporter.misc.JarTools;
import com.apple.transporter.misc.OSGiManifestTools;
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
    public final String[] argv;
    public Properties props;

    /**
     * Range of run versions allowed for the current Java edition; it is assigned only in
     * setupClassLoader, and computeVersionToRun reads it, so that method needs setupClassLoader to
     * have run first.
     */
    private VersionRange runVersionRange;
    private Version bootstrapperVersion;
    private List<Version> installedVersions;

    /**
     * Pairs a framework flavor name with the run-version range it applies to; instances are built
     * from property keys of the form osgi.flavor.range.<range>.
     */
    private static class FlavorRange {
        public final String flavor;
        public final VersionRange range;

        public FlavorRange(String flavor, VersionRange range) {
            this.flavor = flavor;
            this.range = range;
        }
    }

    public BootstrapHelper(String[] argv, Properties props) {
        // Recognized flags are consumed and turned into system properties here, so argv holds only
        // the arguments that remain.
        this.argv = BootstrapUtil.checkAndCleanArguments(argv);
        this.props = props;
    }

    protected void setBootstrapperVersion(Version version) {
        this.bootstrapperVersion = version;
    }

    public Version getBootstrapperVersion() {
        // Throwing instead of returning null makes any use of the version before setupClassLoader
        // fail immediately.
        if (null == this.bootstrapperVersion) {
            throw new IllegalStateException("bootstrapperVersion has not been computed yet.");
        }
        return this.bootstrapperVersion;
    }

    protected void setInstalledVersions(List<Version> installedVersions) {
        this.installedVersions = installedVersions;
    }

    public List<Version> getInstalledVersions() {
        if (null == this.installedVersions) {
            throw new IllegalStateException("installedVersions has not been computed yet.");
        }
        return this.installedVersions;
    }

    /**
     * Reads bootstrapperVersion directly, so it must run after setBootstrapperVersion or it throws
     * a NullPointerException.
     */
    private void configureUserAgentString() {
        String os = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String arch = System.getProperty("os.arch");
        String javaVersion = System.getProperty("java.version");

        StringBuilder sb = new StringBuilder()
                .append("iTMSTransporter/").append(this.bootstrapperVersion.toString()).append(' ')
                .append("(").append(os).append("; ").append(osVersion).append("; ").append(arch).append("; ").append("Java ").append(javaVersion).append(")");

        // Runtimes whose version string starts with 1.7 get no smart-client suffix; on any other
        // runtime a missing smartClient.version property appends the text null.
        if (!javaVersion.startsWith("1.7")) {
            sb.append(' ')
                    .append("SmartClient/").append(this.props.getProperty("smartClient.version"));
        }

        // Setting http.agent makes the JDK HTTP client send this string, and
        // BootstrapUtil.setUserAgent copies it onto individual connections.
        System.setProperty("http.agent", sb.toString());
    }

    public ClassLoader setupClassLoader(Class<?> klass) throws Exception {
        URL bootsrapperURL = JarTools.getJarURL(klass);
        if (null == bootsrapperURL) {
            throw new IllegalStateException("could not find the URL for the bootstrapper.jar");
        }

        // Installed versions are gathered first because computeVersionToRun reads them further
        // down.
        detectInstalledVersions();

        // Properties passed to the constructor take precedence; only when none were given are they
        // read from the properties file inside the bootstrapper jar, and only in that case are the
        // listed entries promoted to system properties.
        if (null == this.props) {
            this.props = JarTools.getProperties(new File(bootsrapperURL.toURI()), "osgibootstrapper.properties");
            BootstrapUtil.setSystemPropsFromProps(this.props);
        }

        setBootstrapperVersion(new Version((String) this.props.get("bootstrapper.version")));
        configureUserAgentString();

        this.runVersionRange = getRunVersionRangeBasedOnJavaVersion(this.props);

        File localConfigHome = FileUtil.localConfigHome();
        if (localConfigHome == null) {
            try {
                // The temp file exists only to obtain a unique name in the temp directory;
                // deleting it leaves that path free to be used as a directory.
                localConfigHome = File.createTempFile("itmstransporter_", null);
                localConfigHome.delete(); // get rid of the file, we just want the name and a parent directory.
            } catch (Exception e) {
                // did not expect this. write message and exit with a non zero value.
                System.err.println("Could not determine localConfigHome");
                e.printStackTrace(System.err);
                System.exit(1);
            }
        }

        // Only versioned directories whose version lies in the run range are refreshed with the
        // system jars.
        findMissingBundles(localConfigHome, this.runVersionRange);

        Version versionToRun = computeVersionToRun();

        List<FlavorRange> flavorRanges = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : this.props.entrySet()) {
            String key = entry.getKey().toString();
            if (key.startsWith("osgi.flavor.range.")) {
                String flavor = entry.getValue().toString();
                // 18 is the length of the osgi.flavor.range. prefix, so a key of
                // osgi.flavor.range.[1.0,2.0) yields the range text [1.0,2.0).
                String rangeString = key.substring(18);
                VersionRange range = VersionRange.parse(rangeString);
                flavorRanges.add(new FlavorRange(flavor, range));
            }
        }

        String osgiFlavor = this.props.getProperty("osgi.flavor");
        // The default flavor from osgi.flavor is replaced by the first flavor whose range contains
        // the chosen run version.
        for (FlavorRange fr : flavorRanges) {
            if (fr.range.isInRange(versionToRun)) {
                osgiFlavor = fr.flavor;
                break;
            }
        }

        Pair<String, Version> currentOSGiFramework = detectCurrentOSGi();
        boolean needsNewFramework;

        // Each flavor supplies three keys: <flavor>.framework.jar.prefix, <flavor>.version and
        // <flavor>.versionRange.
        String frameworkPrefix = this.props.getProperty(osgiFlavor + ".framework.jar.prefix");
        Version version = new Version(this.props.getProperty(osgiFlavor + ".version"));
        VersionRange versionRange = VersionRange.parse(this.props.getProperty(osgiFlavor + ".versionRange"));

        if (null != currentOSGiFramework) {
            // The loaded framework is kept only if its jar file name starts with the flavor prefix
            // and its manifest version lies in the flavor range; a jar with the right prefix but a
            // version outside the range still forces a new framework.
            needsNewFramework = (!(currentOSGiFramework.left.startsWith(frameworkPrefix) && versionRange.isInRange(currentOSGiFramework.right)));
        } else {
            needsNewFramework = true;
        }

        if (!needsNewFramework) {
            // we don't actually need a new framework, just return the current one
            return this.getClass().getClassLoader();
        }

        SpecificBundleFinder bundleFinder = new SpecificBundleFinder(frameworkPrefix, version, versionRange);
        List<BundleLocationInfo> results = bundleFinder.locateBundles(new HashMap<>());
        if (results.isEmpty()) {
            throw new IllegalStateException("could not find needed OSGiFramework");
        }

        // The first located bundle is used, so which one wins depends on the order
        // SpecificBundleFinder returns.
        BundleLocationInfo frameworkBunldeInfo = results.get(0);

        // Adding the framework to the existing context loader is preferred. A new loader over the
        // platform loader holding only the bootstrapper jar and the framework is the last resort.
        ClassLoader tcl = Thread.currentThread().getContextClassLoader();
        if (tcl instanceof LauncherClassLoader) {
            ((LauncherClassLoader) tcl).addURL(frameworkBunldeInfo.getURL());
            return tcl;
        }

        // Second choice: ask LauncherClassLoader to add the URL to an arbitrary context loader;
        // true means the framework is now reachable through that loader.
        if (LauncherClassLoader.tryAddingURLToClassLoader(frameworkBunldeInfo.getURL(), tcl)) {
            return tcl;
        }

        // Create a classloader over the platform loader that holds bootstrapper.jar and the framework
        LauncherClassLoader cl = new LauncherClassLoader(new URL[]{bootsrapperURL}, getPlatformClassLoader());

        cl.addURL(frameworkBunldeInfo.getURL());

        return cl;
    }

    /**
     * Copies a bundled resource into a fresh temp file and publishes the file's absolute path in a
     * system property. Nothing happens if the property is already set, so a value given on the
     * command line wins; a missing resource or an I/O error is reported on stderr and leaves the
     * property unset.
     */
    public void copyConfigFile(String resourceName, String prefix, String suffix, String propertyToSet) {
        if (System.getProperty(propertyToSet) != null)
            return; // if it is already set then just return.  No need to set it again.
        try (InputStream is = BootstrapHelper.this.getClass().getResourceAsStream(resourceName)) {
            if (null == is) {
                // something has gone wrong, we do not have the expected file!!
                // just log it and return. We are hoping that whatever property need to be set
                // will be set on the command line.
                System.err.println("Could not find the " + resourceName + " file in the jar File.");
                return;
            }

            Path tmpPath = Files.createTempFile(prefix, suffix);
            Files.copy(is, tmpPath, StandardCopyOption.REPLACE_EXISTING);
            System.setProperty(propertyToSet, tmpPath.toAbsolutePath().toString());
        } catch (IOException iox) {
            System.err.println("Error occurred reading the " + resourceName + " file in the bundle.");
            iox.printStackTrace(System.err);
            return;
        }
    }

    /**
     * An installed version in the run range that equals the runVersion property wins at once;
     * otherwise the bootstrapper's own version is returned if it is installed, otherwise the
     * highest version in range. Example: installed 1.0, 2.0 and 3.0, a range covering only 1.0 and
     * 2.0, no runVersion: bootstrapper 1.0 gives 1.0, bootstrapper 5.0 gives 2.0. If nothing is in
     * range the result is 0.0.0.
     */
    public Version computeVersionToRun() {
        Version runVersion = getRunVersion();
        Version bootstrapperVersion = getBootstrapperVersion();
        Version maxVersion = new Version(0, 0, 0);
        boolean bootstrapperFound = false;

        for (Version v : getInstalledVersions()) {
            if (!runVersionRange.isInRange(v)) {
                continue;
            }

            // A runVersion match returns at once; a bootstrapper match is only remembered, so a
            // runVersion match later in the list still takes precedence.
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
     * Returns null when the runVersion system property is absent, which computeVersionToRun treats
     * as having no preferred version.
     */
    public Version getRunVersion() {
        String runVersionString = System.getProperty("com.apple.transporter.runVersion");
        if (null == runVersionString) {
            return null;
        }

        return new Version(runVersionString);
    }

    /**
     * Detects an already-loaded OSGi framework by resolving org.osgi.framework.Bundle through the
     * current loader and reading the jar that holds it. Returns that jar's file name and manifest
     * version, or null if the class is absent, has no jar URL, or reading fails.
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
                File file = new File(url.toURI());
                manifestPair = JarTools.getManifest(bundleKlass);

                return Pair.of(file.getName(), OSGiManifestTools.getVersion(manifestPair.getResult()));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Once obtained, the manifest pair is closed on every path, including when reading
                // the version fails.
                if (null != manifestPair) {
                    manifestPair.close();
                }
            }
        } catch (ClassNotFoundException e) {
            // not found, that means there is no OSGi Bundle class and
            // that means there is no OSGi  - so just return null
        }

        return null;
    }

    protected void detectInstalledVersions() {
        // A null version and range are passed; every result's version is recorded, so duplicates
        // are kept.
        SpecificBundleFinder bundleFinder = new SpecificBundleFinder("com.apple.transporter.resources", null, null);
        List<BundleLocationInfo> results = bundleFinder.locateBundles(new HashMap<>());
        List<Version> versions = new ArrayList<>();
        for (BundleLocationInfo info : results) {
            versions.add(info.version);
        }

        setInstalledVersions(versions);
    }

    /**
     * Reaches the platform class loader through reflection so the code still runs on runtimes
     * without it; there an empty loader whose parent is the boot loader (Object's loader is null)
     * is used instead.
     */
    protected ClassLoader getPlatformClassLoader() {
        ClassLoader platformClassLoader = null;

        try {
            Method getPlatformClassLoaderMethod =
                    ClassLoader.class.getMethod("getPlatformClassLoader");

            if (null != getPlatformClassLoaderMethod) {
                platformClassLoader = (ClassLoader) getPlatformClassLoaderMethod.invoke(null);
            } else {
                // fall back to a loader that delegates to the boot class loader
                platformClassLoader = new ClassLoader(Object.class.getClassLoader()) {
                };
            }
        } catch (Throwable t) {
            // getPlatformClassLoader is only available in Java 9 and above;
            // fall back to a loader that delegates to the boot class loader
            platformClassLoader = new ClassLoader(Object.class.getClassLoader()) {
            };
        }

        return platformClassLoader;
    }

    /**
     * Empty versioned directories are purged before locating the rest, then each remaining
     * directory in the run range is updated against the jars found in the system bundle
     * directories.
     */
    private void findMissingBundles(File localConfigHome, VersionRange runVersionRange) {
        List<File> systemJars = findSystemJars();

        VersionedDirectoryLocator vdf = new VersionedDirectoryLocator(localConfigHome);
        vdf.purgeEmptyDirectories();

        List<Pair<File, Version>> versionedDirectories = vdf.locate();
        for (Pair<File, Version> pair : versionedDirectories) {
            if (runVersionRange.isInRange(pair.right)) {
                VersionedDirectoryUpdater vdu = new VersionedDirectoryUpdater(pair.left, pair.right, systemJars);
                vdu.update();
            }
        }
    }

    /**
     * Collects the jars found with a search depth of 1 under each bundle root and returns them as
     * a read-only list, since the same list is handed to every directory updater.
     */
    private List<File> findSystemJars() {
        List<File> results = new ArrayList<>(70);

        for (String bundleRoot : osgiBundlesPaths()) {
            File root = new File(bundleRoot);
            List<File> bundles = JarTools.findJars(root, 1);
            results.addAll(bundles);
        }

        return Collections.unmodifiableList(results);
    }

    private List<String> osgiBundlesPaths() {
        return Arrays.asList(
                installationRoot() + File.separatorChar + "share" + File.separatorChar + "OSGi-Bundles",
                installationRoot() + File.separatorChar + File.separatorChar + "Contents" + File.separatorChar + "OSGi-Bundles");
    }

    /**
     * The installation root is the process working directory, so the bundle paths depend on where
     * the program was started.
     */
    private String installationRoot() {
        String path = System.getProperty("user.dir");

        return path;
    }

    /**
     * Looks up runVersion.range.<edition>, where the edition string comes from RuntimeUtils, and
     * parses that value as a version range.
     */
    public static VersionRange getRunVersionRangeBasedOnJavaVersion(Properties properties) {
        String javaEdition = RuntimeUtils.getJavaEditionString();

        String runVersionRangeForJavaEdition = properties.getProperty("runVersion.range." + javaEdition);

        VersionRange runVersionRange = VersionRange.parse(runVersionRangeForJavaEdition);

        return runVersionRange;
    }
}
