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
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

/**
 * Works out which OSGi framework and run version to use, then returns a class loader that can see
 * both the bootstrapper classes and that framework.
 */
public class BootstrapHelper {

    public final String[] argv;
    public Properties props; // loaded in setupClassLoader() when not passed in

    private static class FlavorRange {
        public final String flavor;
        public final VersionRange range;
        public FlavorRange(String flavor, VersionRange range) {
            this.flavor = flavor;
            this.range = range;
        }
    }

    public BootstrapHelper(String[] argv, Properties props) {
        // The array is copied so later changes to the caller's argv do not reach this object.
        this.argv = argv.clone();
        this.props = props;
        for (int i = 0; i < argv.length; i++) {
            // Only the flag's presence counts; the match ignores case, and scanning stops at the
            // first hit.
            if (argv[i].equalsIgnoreCase("-enableOSGiLogging")) {
                System.setProperty("enableOSGiLogging", Boolean.TRUE.toString());
                break;
            }
        }
    }

    private Version bootstrapperVersion;
    protected void setBootstrapperVersion(Version version) {
        this.bootstrapperVersion = version;
    }
    public Version getBootstrapperVersion() {
        // This getter fails fast rather than returning null, so setupClassLoader() must have run
        // before it is called.
        if (null == this.bootstrapperVersion) {
            throw new IllegalStateException("bootstrapperVersion has not been computed yet.");
        }
        return this.bootstrapperVersion;
    }

    private VersionRange runVersionRange;

    private List<Version> installedVersions;
    protected void setInstalledVersions(List<Version> installedVersions) {
        this.installedVersions = installedVersions;
    }
    public List<Version> getInstalledVersions() {
        // This getter throws until detectInstalledVersions() has stored a list; the list it stores
        // may be empty.
        if (null == this.installedVersions) {
            throw new IllegalStateException("installedVersions has not been computed yet.");
        }
        return this.installedVersions;
    }

    /**
     * Create a suitable ClassLoader.  If the loader is a LauncherClassLoader   then we will put the OSGiFramework.jar
     * on its URL list.  Otherwise try adding the URL to the existing loader, or create a new LauncherClassLoder and
     * add the URLs to it.
     *
     * @param klass is one of the bootstrapper class and exists inside the bootstrapper.jar.  It is used as a surrogate.
     *   This is so we can find the URL for the bootstrapper.jar
     * @return a ClassLoader that has access to the bootstrapper classes and the OSGi Framework
     */
    public ClassLoader setupClassLoader(Class<?> klass) throws Exception {
        URL bootsrapperURL = JarTools.getJarURL(klass);
        if (null == bootsrapperURL) {
            throw new IllegalStateException("could not find the URL for the bootstrapper.jar"); //$NON-NLS-1$
        }

        // This runs first because computeVersionToRun() reads the installed versions through a
        // getter that throws while they are unset.
        detectInstalledVersions();

        if (null == props) {
            props = JarTools.getProperties(new File(bootsrapperURL.toURI()), "osgibootstrapper.properties");
        }
        
        // The properties must carry "bootstrapper.version"; a missing key passes null to the
        // Version constructor.
        setBootstrapperVersion(new Version((String) props.get("bootstrapper.version")));
        
        // The range is chosen per Java edition and is used twice, to decide which versioned
        // directories get updated and which installed versions may run.
        this.runVersionRange = getRunVersionRangeBasedOnJavaVersion(props);

        File localConfigHome = FileUtil.localConfigHome();

        if (localConfigHome == null) {
            // fall back to a temporary location when no local config home is available
            try {
                // Only a unique name is wanted: the temp file is deleted at once, so the path
                // names a location that does not exist yet.
                localConfigHome = File.createTempFile("itmstransporter_",null);
                localConfigHome.delete();
            } catch (Exception e) {
                System.err.println("Could not determine localConfigHome");
                e.printStackTrace(System.err);
                System.exit(1);
            }
        }

        // Versioned directories are updated before the run version is chosen.
        findMissingBundles(localConfigHome, runVersionRange);

        Version versionToRun = computeVersionToRun();

        // see if the runVersion requires support for a different OSGi framework
        List<FlavorRange> flavorRanges = new ArrayList<>();
        // The range to match is encoded in the key itself, after the prefix, and the flavor is the
        // value. Properties iteration order is unspecified, so if several ranges overlap, which
        // flavor wins is not fixed.
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = entry.getKey().toString();
            if (key.startsWith("osgi.flavor.range.")) {
                String flavor = entry.getValue().toString();
                String rangeString = key.substring("osgi.flavor.range.".length());
                VersionRange range = VersionRange.parse(rangeString);
                FlavorRange fr = new FlavorRange(flavor, range);
                flavorRanges.add(fr);
            }
        }

        // The default flavor applies unless a flavor range contains the version to run; the first
        // matching range wins.
        String osgiFlavor = props.getProperty("osgi.flavor");
        for (FlavorRange fr : flavorRanges) {
            if (fr.range.isInRange(versionToRun)) {
                osgiFlavor = fr.flavor;
                break;
            }
        }

        Pair<String,Version> currentOSGiFramework = detectCurrentOSGi();

        // see if we need to switch OSGi frameworks
        String frameworkPrefix = props.getProperty(osgiFlavor + ".framework.jar.prefix");
        // Each flavor needs its own "<flavor>.framework.jar.prefix", "<flavor>.version" and
        // "<flavor>.versionRange" entries.
        Version version = new Version(props.getProperty(osgiFlavor + ".version"));
        VersionRange versionRange;
        versionRange = VersionRange.parse(props.getProperty(osgiFlavor + ".versionRange"));

        boolean needsNewFramework;

        // The current framework is kept only when its jar name starts with the flavor's prefix and
        // its version falls in the flavor's range. Otherwise, including when no framework is
        // loaded at all, a new one is located.
        if (null != currentOSGiFramework) {
            if (currentOSGiFramework.left.startsWith(frameworkPrefix)) {
                if (versionRange.isInRange(currentOSGiFramework.right)) {
                    needsNewFramework = false;
                } else {
                    needsNewFramework = true;
                }
            } else {
                needsNewFramework = true;
            }
        } else {
            needsNewFramework = true;
        }

        if (!needsNewFramework) {
            // we have the right class loader already in place for the right OSGi framework
            return getClass().getClassLoader();
        }

        // we need to (re)set our OSGi framework.

        // first we have to find the actual jar
        SpecificBundleFinder bundleFinder = new SpecificBundleFinder(frameworkPrefix, version, versionRange);
        List<BundleLocationInfo> results = bundleFinder.locateBundles(new HashMap<>());

        if (results.isEmpty()) {
            throw new IllegalStateException("could not find needed OSGiFramework"); //$NON-NLS-1$
        }
        
        // When several bundles match, the first result is taken.
        BundleLocationInfo frameworkBunldeInfo = results.get(0);

        // update the thread context ClassLoder to include the new framework URL.
        // specifically if LauncherClassLoader then use that because it is happy
        //   to have its private URL list updated.
        // otherwise try adding the URL to the existing ClassLoader,
        // and if that fails create a new LauncherClassLoader and return that.
        
        ClassLoader tcl = Thread.currentThread().getContextClassLoader();
        // A LauncherClassLoader lets its URL list be extended in place, so no new loader is
        // needed.
        if (tcl instanceof LauncherClassLoader) {
            ((LauncherClassLoader)tcl).addURL(frameworkBunldeInfo.getURL());
            return tcl;
        }

        if (LauncherClassLoader.tryAddingURLToClassLoader(frameworkBunldeInfo.getURL(), tcl)) {
            // we've added the framework jar to the ClassLoader we originally had so return it.
            return tcl;
        }

        // the existing ClassLoader could not take the URL, so use a new LauncherClassLoader
        LauncherClassLoader cl = new LauncherClassLoader(new URL[] { bootsrapperURL }, getPlatformClassLoader());
        cl.addURL(frameworkBunldeInfo.getURL());

        return cl;
    }

    /**
     * Return the version we can run from.
     * @return the computed Version
     */
    public Version computeVersionToRun() {
        // Preference order among installed versions inside the run range: the explicit run
        // version, then the bootstrapper's own version, then the highest. Versions outside the
        // range are ignored. If nothing qualifies, 0.0.0 is returned.
        Version runVersion = getRunVersion();
        Version bootstrapperVersion = getBootstrapperVersion();
    
        Version maxVersion = new Version(0,0,0);
        boolean bootstrapperInstalled = false;

        for (Version v : getInstalledVersions()) {

            // A run version match returns at once, but the bootstrapper or highest version only
            // wins once the whole list is scanned. For example, with installed versions [2.0, 1.5] and a bootstrapper
            // version of 1.5, the result is 1.5, not 2.0.
            if (!runVersionRange.isInRange(v)) {
                continue;
            }

            // first prefer runVersion
            if ((null != runVersion) && (v.compareTo(runVersion) == 0)) {
                return runVersion;
            }

            // second prefer bootstrapperVersion
            if (v.compareTo(bootstrapperVersion) == 0) {
                bootstrapperInstalled = true;
            }
    
            // third prefer higher version
            if (v.compareTo(maxVersion) > 0) {
                maxVersion = v;
            }
        }

        return bootstrapperInstalled ? bootstrapperVersion : maxVersion;
    }

    /**
     * Return the specified run version from the system properties or null if it was not set
     * @return the specified run version
     */
    public Version getRunVersion() {
        String runVersionString = System.getProperty("com.apple.transporter.runVersion");
        if (null == runVersionString) {
            return null;
        }
        
        return new Version(runVersionString);
    }

    /**
     * Looks at the currently configured OSGi framework and report on its Jar File name
     * and its version
     * @return A pair representing the jar name and the version
     */
    protected Pair<String, Version> detectCurrentOSGi() {
        // Returns null when no OSGi Bundle class is visible, when its jar URL is unknown, or when
        // reading the manifest fails.
        Pair<String, Version> result = null;
        try {
            Class<?> bundleKlass = Class.forName("org.osgi.framework.Bundle");
            JarTools.JarPair<Manifest> manifestPair = null;
            try {
                URL url = JarTools.getJarURL(bundleKlass);
                if (null == url) {
                    return result;
                }
                File file = new File(url.toURI());

                manifestPair = JarTools.getManifest(bundleKlass);
                
                result = Pair.of(file.getName(), OSGiManifestTools.getVersion(manifestPair.getResult()));
                
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != manifestPair) {
                    // The manifest pair is closed on every path, including failure, once it has
                    // been obtained.
                    manifestPair.close();
                }
            }
        } catch (ClassNotFoundException e) {
            // no OSGi framework on the class path
        }
        
        return result;
    }

    protected void detectInstalledVersions() {
        SpecificBundleFinder bundleFinder = new SpecificBundleFinder("com.apple.transporter.resources", null, null);
        List<BundleLocationInfo> results = bundleFinder.locateBundles(new HashMap<>());

        List<Version> versions = new ArrayList<>();
        for (BundleLocationInfo info : results) {
            versions.add(info.version);
        }
        setInstalledVersions(versions);
    }

    protected ClassLoader getPlatformClassLoader() {

        ClassLoader platformClassLoader = null;
        try {
            Method getPlatformClassLoaderMethod = ClassLoader.class.getMethod("getPlatformClassLoader");
        
            if (null != getPlatformClassLoaderMethod) {
                platformClassLoader = (ClassLoader)getPlatformClassLoaderMethod.invoke(null);
            } else {
                // This branch only covers a null Method. getMethod throws rather than returning
                // null, so on runtimes without getPlatformClassLoader the catch below supplies the
                // fallback.
                platformClassLoader = new ClassLoader(Object.class.getClassLoader()) {};
            }
        } catch (Throwable t) {
            platformClassLoader = new ClassLoader(Object.class.getClassLoader()) {};
        }
        
        return platformClassLoader;
    }

    private void findMissingBundles(File localConfigHome, VersionRange runVersionRange) {
        // The system jars are gathered once and shared by every directory updater.
        List<File> systemJars = findSystemJars();

        VersionedDirectoryLocator vdf = new VersionedDirectoryLocator(localConfigHome);
        // Empty directories are removed before locating, so they are never offered as candidates.
        vdf.purgeEmptyDirectories();
        List<Pair<File,Version>> versionedDirectories = vdf.locate();

        for (Pair<File,Version> pair : versionedDirectories) {
            if (runVersionRange.isInRange(pair.right)) {
                VersionedDirectoryUpdater vdu = new VersionedDirectoryUpdater(pair.left, pair.right, systemJars);
                vdu.update();
            }
        }
    }

    private List<File> findSystemJars() {
        List<File> results = new ArrayList<>(70);

        for (String bundleRoot : osgiBundlesPaths()) {
            File root = new File(bundleRoot);
            // The depth argument is 1, so only jars near each root are collected.
            List<File> bundles = JarTools.findJars(root,1);
            results.addAll(bundles);
        }

        return Collections.unmodifiableList(results);
    }
    
    private List<String> osgiBundlesPaths() {
            
        // Both roots are relative to the working directory, so the bundles found depend on where
        // the process was started.
        return Arrays.asList(
                installationRoot() + File.separatorChar + "share" + File.separatorChar + "OSGi-Bundles", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                installationRoot() + File.separatorChar + File.separatorChar + "Contents" + File.separatorChar + "OSGi-Bundles"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
    
    private String installationRoot() {
        String path = System.getProperty("user.dir");
        return path;
    }

    public static VersionRange getRunVersionRangeBasedOnJavaVersion(Properties props) {
        String javaEdition = RuntimeUtils.getJavaEditionString();
        // The key is "runVersion.range." followed by the current Java edition string, so every
        // edition that may run needs its own entry.
        String runVersionRangeForJavaEdition = props.getProperty("runVersion.range." + javaEdition);
        VersionRange runVersionRange = VersionRange.parse(runVersionRangeForJavaEdition);
                
        return runVersionRange;
    }
}
