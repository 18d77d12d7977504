package com.apple.transporter.osgi;

import com.apple.transporter.util.ConfigurationUtil;
import com.apple.transporter.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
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
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Base logic to bootstrap complete OSGi environments.
 */
public abstract class OSGiBootstrapper {

    // System property holding the running Java version
    private static final String JAVA_VERSION = "java.version";

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 milliseconds.
     */
    private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000L;

    private boolean loggingEnabled = false;

    //
    //  Instance variables
    //
    private List<Bundle> installedBundles = new ArrayList<Bundle>();
    private String baseInstallVersion;

    /**
     * The URL-based reference prefix which is used to reference physical files on the file system.
     */
    private static final String OsgiFileReference = "reference:file:";



    /**
     * Reads the prune age in hours from a system property. For example "48" gives 48 * 3,600,000 =
     * 172,800,000 ms. A value that is not a number falls back to one week, and a negative value
     * makes every folder old enough to prune.
     */
    private long maxCacheFolderAge(){
        long milliseconds = ONE_WEEK;
        String maxAge = System.getProperty("com.apple.transporter.cacheFolderPruneAgeHours");
        if (maxAge != null){
            try {
                milliseconds = Long.parseLong(maxAge) * 60L * 60L * 1000L;
            } catch (NumberFormatException e){
                // fall back to one week
            }
        }
        return milliseconds;
    }

    // Always prints to standard err, with the stack trace only if logging is enabled
    private void logError(String message, Throwable e) {
        Throwable exceptionArg = null;
        if (loggingEnabled) {
            // Always print the full stack trace for developers and automators if logging is enabled
            exceptionArg = e;
        } else if (!loggingEnabled && e != null && message != null) {
            // if we aren't exception-logging but the exception and message aren't null then try to build a reasonably friendly message
            message = message + " " +
                    "Exception's name: " + e.getClass().getName() + ", " +
                    "Exception's message: " + e.getMessage();
        }
        // log() only prints while loggingEnabled is true, so the flag is forced on for this one
        // call and then restored. The saved value puts the flag back even when the user never
        // enabled logging.
        boolean keep = loggingEnabled;
        loggingEnabled = true;  //temporarily altered because log() only prints to stderr if loggingEnabled is set
        log(message, exceptionArg);
        loggingEnabled = keep;
    }

    // Always print to Standard Err
    private void log(String message, Throwable e) {
        if (loggingEnabled) {
            System.err.println(message);
            if (e != null) {
                e.printStackTrace(System.err);
            }
        }
    }

    // Main entry point
    public void bootstrap(String[] argv) {
        /*************************************************************************
         * Prepare to launch
         *************************************************************************/
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equalsIgnoreCase("-enableOSGiLogging")) {
                loggingEnabled = true;
                // The flag is blanked rather than removed so argv keeps its length when it is
                // passed on to the updater and transporter services. Only the first occurrence is
                // consumed.
                argv[i] = "";
                break;
            }
        }

        try {
            if (loggingEnabled) {
            }
        } catch (Throwable t) {
        }

        File localConfigHome = FileUtil.localConfigHome();
        if (localConfigHome == null) {
            try {
                // Couldn't determine a home directory; just use the temp dir.
                localConfigHome = File.createTempFile("itmstransporter_",null);
                // createTempFile makes an empty file; deleting it leaves a unique, unused path
                // whose parent is the temp directory. The cache root is then built under that
                // path.
                localConfigHome.delete();
            } catch (IOException e){
                logError("Could not determine OSGi cache folder",e);
                // An IOException here ends the JVM with status 1. Other exceptions only log,
                // leaving localConfigHome null, so the cache root becomes "null/osgi-cache"
                // relative to the working directory.
                System.exit(1);
            } catch (Exception re) {
                logError("An error occurred while trying to determine OSGi cache folder.",re);
            }
        }
        //within the config, put the 'osgi-cache' as the storage location for cache of the framework (also passed as org.osgi.framework.storage in the config properties)
        String cacheFolderRoot = localConfigHome + File.separator + "osgi-cache";
        // Old cache folders are pruned before the new per-run folder is created, so the folder for
        // this run is never a pruning candidate.
        cleanupCacheFolder(cacheFolderRoot);
        // Each run gets its own random framework storage folder, so concurrent runs do not share
        // bundle caches. It is purged again after the run.
        String cacheFolder = cacheFolderRoot + File.separator + UUID.randomUUID().toString().toLowerCase();

        // Stays 1 unless runTransporter returns, so any startup exception exits with status 1.
        int result = 1;

        // The lock test runs in the cache root before the framework is built. When tryLock fails
        // or the test file cannot be cleaned up, cache locking is turned off through the system
        // property, and this must happen before newFramework reads it.
        if (!testWhetherNIOLockingWorks(cacheFolderRoot)){
            log("Disabling NIO logging in Felix",null);
            System.setProperty("felix.cache.locking", "false");
        }

        try {

            // Override the repository download URL so that we can control which version repository to use.
            setRepositoryUrl();

            // Move bundle folders left over from 1.5 into the current local bundles folder
            fixLocalBundles();

            // Figure out which FrameworkFactory should be instantiated at runtime based on the META-INF service file of the OSGi implementation
            String frameworkFactoryClassName = getFrameworkFactoryClassName();
            // The class name comes from the service file read below and must name a
            // FrameworkFactory, otherwise asSubclass throws ClassCastException.
            Class<? extends FrameworkFactory> frameworkFactoryClass = Class.forName(frameworkFactoryClassName).asSubclass(FrameworkFactory.class);
            FrameworkFactory frameworkFactory = frameworkFactoryClass.newInstance();

            Map<Object, Object> configProperties = getFrameworkImplementationSpecificConfigProperties();

            String bootDelegationString = "sun.*,com.sun.*,"
                                            +"javax.activation,"
                                            +"javax.xml.bind.helpers,"
                                            +"javax.xml.datatype,"
                                            +"javax.xml.namespace,"
                                            +"javax.xml.parsers,"
                                            +"org.w3c.*,"
                                            +"javax.xml.xpath,"
                                            +"javax.naming,javax.naming.*";

            // Boot delegation makes these packages load from the parent class loader for every
            // bundle, without needing an Import-Package.
            configProperties.put(Constants.FRAMEWORK_BOOTDELEGATION, bootDelegationString);


            configProperties.put(Constants.FRAMEWORK_STORAGE, cacheFolder);

            String systemPackagesExtra = "javax.xml.bind,"
                    + "javax.xml.bind.annotation,"
                    + "javax.xml.bind.annotation.adapters,"
                    + "javax.xml.namespace,"
                    + "javax.xml.parsers,"
                    + "javax.xml.transform,"
                    + "javax.xml.transform.dom,"
                    + "javax.xml.transform.sax,"
                    + "javax.xml.transform.stream,"
                    + "javax.xml.validation,"
                    + "javax.xml.xpath,"
                    + "org.w3c.dom,"
                    + "org.xml.sax,"
                    + "org.xml.sax.ext,"
                    + "org.xml.sax.helpers";

            if (isJava18OrBetter()) {
                String javaAPIs = "javax.crypto"
                    + ",javax.crypto.spec"
                    + ",javax.imageio"
                    + ",javax.management"
                    + ",javax.naming"
                    + ",javax.net"
                    + ",javax.net.ssl"
                    + ",javax.security.auth.callback"
                    + ",javax.security.auth.x500"
                    + ",javax.security.sasl"
                    + ",javax.swing"
                    + ",javax.swing.border"
                    + ",javax.swing.event"
                    + ",javax.swing.table"
                    + ",javax.swing.text"
                    + ",javax.swing.tree"
                    + ",org.ietf.jgss";
                systemPackagesExtra += "," + javaAPIs;
            }

            // The system bundle exports these JDK packages on top of the framework defaults so
            // bundles can import them. The extra list is added only when isJava18OrBetter returns
            // true.
            configProperties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, systemPackagesExtra);

            Framework framework = frameworkFactory.newFramework(configProperties);
            // init comes before getBundleContext because a framework has no context until it is
            // initialized. Bundles are installed only after start.
            framework.init();
            log("OSGi framework initialized", null);

            BundleContext context = framework.getBundleContext();
            framework.start();

            Map<String, Manifest> locations = bundleLocations();
            // Fragments are kept in a map sorted by Bundle-SymbolicName, then by Bundle-Version
            // compared as plain strings, so they install in a fixed order. Two fragments whose
            // name and version strings are both equal compare as 0 and only the last one put is
            // kept. A manifest missing either header makes this comparator throw, which ends the
            // whole startup through the outer catch.
            SortedMap<Manifest, String> fragments = new TreeMap<Manifest, String>(new Comparator<Manifest>() {
                public int compare(Manifest o1, Manifest o2) {
                    String symbolicName1 = o1.getMainAttributes().getValue("Bundle-SymbolicName");
                    String version1 = o1.getMainAttributes().getValue("Bundle-Version");
                    String symbolicName2 = o2.getMainAttributes().getValue("Bundle-SymbolicName");
                    String version2 = o2.getMainAttributes().getValue("Bundle-Version");

                    //Sort by bundle version if symbolic names match
                    if(symbolicName1.equals(symbolicName2)){
                        // Versions are compared character by character, not numerically: "1.10.0"
                        // sorts before "1.9.0".
                        return version1.compareTo(version2);
                    }

                    return symbolicName1.compareTo(symbolicName2);
                }
            }); // Fragments are installed after the other bundles

            for (String location : locations.keySet()) {
                // The framework launcher jar itself is excluded, since it is already running on
                // the class path.
                if (location.indexOf("org.apache.felix.main") == -1) {

                    //check whether the bundle is a fragment
                    Manifest manifest = locations.get(location);
                    // Fragments are held back and installed after every host bundle, so their
                    // hosts exist when they are resolved.
                    if (manifest.getMainAttributes().getValue("Fragment-Host") != null){
                        fragments.put(manifest, location);
                        // do not load the fragment bundle at this time
                        continue;
                    }

                    // Install the bundle if it wasn't a fragment
                    try {
                        Bundle bundle = context.installBundle(location);
                        installedBundles.add(bundle);
                    } catch(BundleException e){
                        //If there was an IOException, the home volume is probably filled up or there's a major issue
                            if (e.getCause() != null && e.getCause() instanceof IOException){
                                System.err.println("Failed to start bundle.  Please ensure your home directory volume is not full.");
                                throw new RuntimeException(e);
                            }

                        // A duplicate bundle is silently ignored unless -enableOSGiLogging is on
                        String message = e.getMessage();
                        // Duplicate bundles are skipped silently only while logging is off. With
                        // logging on, they fall through to the error message below.
                        if (message != null && message.indexOf("Bundle symbolic name and version are not unique:") != -1 && !loggingEnabled) {
                            continue;
                        }

                        logError("An error occurred while adding bundles for the software update process.  Transporter will try to continue.  " + e.getMessage(), null);
                    }
                }
            }

            // fragment bundles must be installed after all the bundles to which they are attached
            for (Manifest manifest : fragments.keySet()){
                String location = fragments.get(manifest);
                // Unlike the host loop, a failure here is not caught per bundle and ends startup
                // through the outer catch.
                Bundle bundle = context.installBundle(location);
                installedBundles.add(bundle);
            }

            // Start all installed bundles that are not fragments
            for (Bundle bundle : installedBundles) {
                // Fragments cannot be started; they only attach to a host, so they are logged and
                // left installed.
                if (bundle.getHeaders().get("Fragment-Host") == null){
                    startBundle(bundle);
                } else {
                    log("Found bundle fragment #" + bundle.getBundleId() + " " + bundle.getSymbolicName() + ":" + bundle.getVersion().toString(),null);
                }
            }

            // Start the updater service before the transporter service
            runUpdater(argv, context);

            // Start the transporter service which is the application-specific entry point
            result = runTransporter(argv, context);
            // Bundles are stopped in installation order, and the framework is stopped afterwards.
            // All failures are ignored so the exit status stays the transporter's result.
            try {
                for (Bundle bundle : installedBundles) {
                    try {
                        bundle.stop();
                    } catch(Exception e) {
                        // Eat the exception in case the bundle didn't start properly
                    }
                }
                framework.stop();
            } catch (Exception e) {
                // Eat the exception
            }
        } catch (Exception e) {
            logError("Startup failure while trying to process software updates.", e);
        }

        // clean up newly created cache folder
        if (cacheFolder != null){
            // Only this run's UUID folder is deleted. The root and other runs' folders are left to
            // cleanupCacheFolder.
            purgeFile(new File(cacheFolder)); //delete the UUID directory only
        }
        // The JVM always exits here, with the transporter result or 1.
        System.exit(result);
    }

    /**
     * Returns true only if a random file in the cache root can be created, locked, released,
     * closed and deleted. Any IOException during close or a failed delete turns the result to
     * false. A file that cannot be deleted is left for deletion at JVM exit.
     */
    private boolean testWhetherNIOLockingWorks(String cacheFolderRoot){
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
            // tryLock returns null when another process holds the lock and no exception is thrown,
            // so result stays true in that case.
            flock = fchannel.tryLock();
            result = true;
        } catch (IOException cantLock){
            result = false;
        }
        finally {
            try {
                if (flock != null){
                    flock.release();
                }
                if(fchannel != null) {
                    fchannel.close();
                }
                if(fout != null) {
                    fout.close();
                }
            } catch(IOException errio){
                result = false;
            }
            if (file.exists() && !file.delete()){
                file.deleteOnExit();
                result = false;
            }
        }
        return result;
    }


    /*************************************************************************
     * Phase 1-- Prepare to launch
     *************************************************************************/

    /**
     * Changes the repository URL property so that an appropriate JRE-specific version repository is targeted.
     * First, if the com.apple.transporter.updater.repository.url system property is set, then do nothing.
     * Second, check if the com.apple.transporter.runVersion property is set and if so target that version.
     * Third, validate whether the URL for the J2SE6+ specific destination exists and if so, set that as the override property.
     * Finally, otherwise the URL points to j2se5 as a fallback
     */
    private void setRepositoryUrl() {
        // A value set by the caller takes priority, and no network check is made.
        String repositoryUrlOverride = System.getProperty("com.apple.transporter.updater.repository.url");
        if (repositoryUrlOverride != null){
            // Already set so don't do anything and use the caller's value
        } else {
            String defaultURLPrefix = "https://repository-host.example/transporter/";
            String runVersion = System.getProperty("com.apple.transporter.runVersion");
            if (runVersion == null){
                // Set to the latest version
                setJREDefaultRepositoryURL(defaultURLPrefix);
            } else {
                // Set to the RunVersion repository, JRE-specific if available
                setRepositoryUrlToRunVersion(defaultURLPrefix, runVersion);
            }
        }
    }

    /**
     * Sends a HEAD request for the j2se6 repository and uses it once connect() succeeds, without
     * checking the response code. If j2se6 fails or the JVM is older than 1.6, the j2se5 URL is
     * tried. If both fail, the property is left unset.
     */
    private void setJREDefaultRepositoryURL(String defaultURLPrefix) {
        HttpURLConnection httpConnection = null;
        // Try j2se version first
        if (isJava16OrBetter()) {
            try {
                // Test the j2se6 URL and use it if it connects successfully
                String repositoryUrl = defaultURLPrefix + "repositories/j2se6/latest/repository.xml";
                URL u = new URL(repositoryUrl);
                httpConnection = (HttpURLConnection)u.openConnection();
                // Use HEAD-based requests so we don't download the entire file
                httpConnection.setRequestMethod("HEAD");
                httpConnection.connect();

                // connect() only opens the connection; an HTTP error status does not throw here,
                // so an existing but failing URL is still selected.
                System.setProperty("com.apple.transporter.updater.repository.url", repositoryUrl);
                return;
            } catch (IOException e) {
                log("Error connecting to J2SE6 URL.", e);
            }
        }
        // Fallback to the j2se5-specific repository
        try {
            String repositoryUrl = defaultURLPrefix + "repositories/j2se5/latest/repository.xml";
            URL u = new URL(repositoryUrl);
            httpConnection = (HttpURLConnection)u.openConnection();
            // Use HEAD-based requests so we don't download the entire file
            httpConnection.setRequestMethod("HEAD");
            httpConnection.connect();

            System.setProperty("com.apple.transporter.updater.repository.url", repositoryUrl);
            return;
        } catch (IOException e) {
            log("Error connecting to J2SE5 URL.", e);
        }
    }

    /**
     * Tries the JRE-specific run-version repository first. Only FileNotFoundException triggers the
     * fallback to the repository without a JRE folder; any other IOException leaves the property
     * unset. The finally block disconnects whichever connection was opened last.
     */
    private void setRepositoryUrlToRunVersion(String defaultURLPrefix, String runVersion) {
        HttpURLConnection httpConnection = null;
        try {
            String repositoryUrl = defaultURLPrefix + "repositories/" + (isJava16OrBetter() ? "j2se6/" : "j2se5/") + runVersion + "/repository.xml";
            URL u = new URL(repositoryUrl);
            httpConnection = (HttpURLConnection)u.openConnection();
            // Use HEAD-based requests so we don't download the entire file
            httpConnection.setRequestMethod("HEAD");
            httpConnection.connect();

            System.setProperty("com.apple.transporter.updater.repository.url", repositoryUrl);
        } catch (FileNotFoundException noRepo) {
            log("J2SE specific runVersion URL not found.", noRepo);
            // Fall back to the runVersion repository that is not JRE-specific
            String repositoryUrl = defaultURLPrefix + "repositories/" + runVersion + "/repository.xml";
            try {
                URL u = new URL(repositoryUrl);
                httpConnection = (HttpURLConnection)u.openConnection();
                // Use HEAD-based requests so we don't download the entire file
                httpConnection.setRequestMethod("HEAD");
                httpConnection.connect();

                System.setProperty("com.apple.transporter.updater.repository.url", repositoryUrl);
                return;
            } catch (IOException e) {
                log("Error connecting to runVersion URL.", e);
                return;
            }
        } catch (IOException e) {
            log("Error connecting to J2SE specific runVersion URL.", e);
            return;
        } finally {
            if (httpConnection != null){
                httpConnection.disconnect();
            }
        }
    }

    /**
     * When we start, cleanup any old caches: a plain file at the cache root is deleted,
     * subfolders older than the maximum cache folder age are purged.
     */
    private void cleanupCacheFolder(String cacheFolderRoot) {
        File file = new File(cacheFolderRoot);
        if (file.exists()){
            if (file.isFile()){
                // A plain file where the cache root should be is removed so the folder can be
                // created later.
                file.delete();
            } else {
                //if the cache folder is a folder then prune any subfolders if they are old enough
                //Note that a different cache folder is used each time, so this pruning strategy is a compromise which alleviates buildup on the user's local storage
                File[] files = file.listFiles();
                for (File oldFile : files) {
                    // The age is measured from the folder's own last-modified time, not from its
                    // contents. Each entry is compared with maxCacheFolderAge(), which rereads the
                    // property every time.
                    if (System.currentTimeMillis() - oldFile.lastModified() > maxCacheFolderAge()){
                        //delete the entire folder
                        purgeFile(oldFile);
                    }
                }
            }
        }
    }

    private void startBundle(Bundle bundle){
        log("Starting bundle #" + bundle.getBundleId() + " " + bundle.getSymbolicName() + ":" + bundle.getHeaders().get("Bundle-Version"),null);
        try {
            bundle.start();
        } catch (BundleException e) {
            logError("An error occurred while starting bundles for the software update process.  Transporter will try to continue.  " + e.getMessage(), null);
            // A bundle that fails to start removes every update_check.* file in the config home.
            // Files that cannot be deleted now are deleted at JVM exit.
            deleteAllUpdateCheckFiles();
        }
    }

    private void deleteAllUpdateCheckFiles(){
        File[] updateFiles = existingUpdateCheckFiles();
        if (updateFiles != null){
            for(File updateFile: updateFiles){
                if (!updateFile.delete()){
                    updateFile.deleteOnExit();
                }
            }
        }
    }

    private File[] existingUpdateCheckFiles(){
        File localConfigHome = FileUtil.localConfigHome();
        // listFiles returns null if the config home is not a readable directory, which the caller
        // checks for.
        File[] updateFiles = localConfigHome.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().startsWith("update_check.");
            }
        });
        return updateFiles;
    }


    private void runUpdater(String[] argv, BundleContext context) throws NoSuchMethodException, IllegalAccessException,
                                                                            InvocationTargetException {
        try {
            // Attempt to find the updater bundle, but on failure still run the transporter bundle
            ServiceReference[] serviceReferences = context.getServiceReferences("com.apple.transporter.updater.UpdaterService", null);
            // A null version is passed, so the service reference is chosen by the helper without a
            // run version. Errors, including a null reference, are only logged.
            ServiceReference serviceReference = ConfigurationUtil.getServiceReference(null, serviceReferences);

            // Call the service's run() method
            Object service = context.getService(serviceReference);
            // The service is called by reflection through a public run(String[]) method, because
            // its type lives in a bundle class loader this class cannot see.
            Method runMethod = service.getClass().getMethod("run", new Class[] { String[].class });
            runMethod.invoke(service, new Object[] { argv });
        } catch (InvalidSyntaxException e) {
            logError("Failed to start updater service", e);
        } catch(Exception re) {
            logError("An error occurred while trying to start the updater service.",re);
        }
    } // runUpdater

    /** Runs the transporter service and passes on the command line arguments.
     * @return the service's integer result, 0 if it returned no integer, 1 if it could not be run.
     */
    private int runTransporter(String[] argv, BundleContext context) throws NoSuchMethodException, IllegalAccessException,
                                                                            InvocationTargetException {
        try {
            ServiceReference[] serviceReferences = context.getServiceReferences("com.apple.transporter.osgi.TransporterService", null);
            // The run version system property selects the service. A null reference prints a
            // message and returns 1.
            ServiceReference serviceReference = ConfigurationUtil.getServiceReference(System.getProperty("com.apple.transporter.runVersion"), serviceReferences);

            // If we found a matching service then call its run() method
            if (serviceReference != null){
                Object transporterService = context.getService(serviceReference);
                Method runMethod = transporterService.getClass().getMethod("run", new Class[] { String[].class });
                Object result = runMethod.invoke(transporterService, new Object[] { argv });
                // A non-Integer result, including null, counts as success and returns 0.
                if (result instanceof Integer) {
                    return ((Integer)result).intValue();
                }
                else {
                    return 0;
                }
            } else {
                // No matching service was loaded, so issue an error to the console
                System.err.println("Run version not found.  Please try again.");
            }
        } catch (InvalidSyntaxException e) {
            logError("Failed to start transporter", e);
        } catch(Exception re) {
            logError("An error occurred while trying to start transporter.",re);
        }
        return 1;
    } // runTransporter

    private String getFrameworkFactoryClassName() throws IOException {
        // Read the FrameworkFactory implementation class name from the service file
        String frameworkFactoryClassName;
        // The resource must exist on the class path. A null stream fails inside toByteArray with a
        // NullPointerException before close is reached. The whole file, trimmed, is taken as the
        // class name, so it must hold exactly one name with no comment lines.
        InputStream in = FrameworkFactory.class.getResourceAsStream("/META-INF/services/org.osgi.framework.launch.FrameworkFactory");
        try {
            frameworkFactoryClassName = new String(toByteArray(in)).trim();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        log("Using OSGi FrameworkFactory: " + frameworkFactoryClassName, null);
        return frameworkFactoryClassName;
    }

    /*************************************************************************
     * Phase 2-- Discover bundles
     *************************************************************************/

    private byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int c;
        // read returns -1 only at end of stream. Zero-length reads keep looping.
        while ((c = is.read(buf)) >= 0) {
            os.write(buf, 0, c);
        }
        return os.toByteArray();
    }

  /** Sorts OSGi bundle locations by the jar file name, and by the full location if the file names are equal.
   */
    private static class FilenameComparator implements Comparator<String> {
        public int compare(String osgiFileLeft, String osgiFileRight) {
            // Strip OSGi constructed location path back to "original" file path
            String fileLeft = osgiFileLeft.substring(OsgiFileReference.length());
            String fileRight = osgiFileRight.substring(OsgiFileReference.length());

            // Get only the file names to better manipulate the order
            File left = new File(fileLeft);
            File right = new File(fileRight);

            // Compare Filenames; e.g. a_name-1.0.jar with b_name-1.0.jar
            int result = left.getName().compareTo(right.getName());

            // If Filenames are identical (the same jar in other paths) compare the full locations
            if (result == 0) {
                // Falling back to the full location keeps the comparator consistent with equals,
                // so the TreeMap does not merge two different paths that share a jar name.
                result = osgiFileLeft.compareTo(osgiFileRight);
            }

            return result;
        }
    } // FilenameComparator

    /**
     * Retrieves the potential bundles from the various bundle
     * directories and returns the manifest of each one.
     * @return A map from OSGi bundle location to the bundle's manifest.
     */
    protected Map<String, Manifest> bundleLocations() {
        // Keys sort by jar file name first, so installation order follows file names across all
        // root folders instead of folder order. The same jar name in two folders gives two
        // distinct locations, ordered by full location string. Later installs of a duplicate
        // symbolic name and version fail with the "not unique" message handled below.
        Map<String, Manifest> locations = new TreeMap<String, Manifest>(new FilenameComparator());

        // Create a filter to retrieve only JAR files from a directory listing.
        for (String rootPath : bundleRootPaths()) {
            File dir = new File(rootPath);
            // Missing folders are skipped, so the fixed list may name folders that do not exist
            // for a given layout.
            if (!dir.exists() || !dir.isDirectory()) {
                continue;
            }
            File[] jars = null;
            jars = dir.listFiles(new FilenameFilter() {
                public boolean accept(File d, String name) {
                    return name.toLowerCase().endsWith(".jar");
                }
            });

            // Add each file to the list of bundles.
            for (File jar : jars) {
                JarFile jarFile = null;
                try {
                    jarFile = new JarFile(jar);
                    Manifest manifest = jarFile.getManifest();
                    // Only jars with a Bundle-Name property can be a bundle
                    if (manifest != null) {
                        Attributes attrs = manifest.getMainAttributes();
                        // Only jars whose main manifest has a Bundle-Name are treated as bundles.
                        // Unreadable jars are logged and skipped.
                        if (attrs.getValue("Bundle-Name") != null) {
                            locations.put(OsgiFileReference + jar.getPath(), manifest);
                        }
                    }
                } catch (Exception e) {
                    log("Error processing jar " + jar.getPath(), e);
                } finally {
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
        return locations;
    }

    /**
     * Moves the bundles.* folders from the 1.5 local bundles folder into the current local bundles folder,
     * if both exist and differ.
     */
    private void fixLocalBundles() {
        // The move runs only when the 1.5 folder and the current folder both exist and are
        // different paths. On a pre-1.6 JVM both paths name the same "bundles" folder, so nothing
        // moves.
        String localBundles15Path = localBundles15Path();
        File localBundles15Dir = new File(localBundles15Path);
        if (!localBundles15Dir.exists()) {
            return;
        }
        String localBundles16Path = localBundlesPath();
        File localBundles16Dir = new File(localBundles16Path);
        if (!localBundles16Dir.exists()) {
            return;
        }
        if (localBundles15Dir.equals(localBundles16Dir)) {
            // Same folder, nothing to move
            return;
        }

        List<File> bundleFolders = Arrays.asList(localBundles15Dir.listFiles(new FilenameFilter() {
            public boolean accept(final File dir, final String name) {
                return name.toLowerCase().startsWith("bundles.");
            }
        }));

        // Move the bundles.* folders
        for(File toMove: bundleFolders){
            File destination = new File(localBundles16Dir, toMove.getName());
            // A failed rename, for example when the target already exists, is ignored and the
            // folder stays where it was.
            toMove.renameTo(destination);
        }
    }

    /**
     * Returns the directories to search for bundles: the ones shipped with the product,
     * followed by the most suitable local bundles.* folder.
     * If a local bundles folder holds more than 4 bundles.* folders, the oldest one is purged.
     */
    protected Collection<String> bundleRootPaths() {
        // Shipped folders come first and one local bundles.* folder last. The local folder is
        // searched in order: base-version folder, current folder, then the 1.5 folder, and the
        // first that yields a folder wins.
        List<String> paths = new ArrayList<String>();
        try {
            // note, order is significant
            paths.add(installationRoot() + "/Contents/OSGi-Bundles/");
            paths.add(installationRoot() + "/Contents/Extensions/");
            paths.add(installationRoot() + "/share/OSGi-Bundles/");
            paths.add(installationRoot() + "/lib/");
            String localBundlesPath = localBundlesPathWithBaseVersion();
            File localBundlesDir = new File(localBundlesPath);
            if (addLocalBundlesDirToPaths(paths, localBundlesDir)) {} else {
                // No bundles.* dirs found within the base version local bundles folder
                localBundlesPath = localBundlesPath();
                localBundlesDir = new File(localBundlesPath);
                if (addLocalBundlesDirToPaths(paths, localBundlesDir)) {
                } else {
                    // Fall back to the 1.5 local bundles folder
                    localBundlesPath = localBundles15Path();
                    localBundlesDir = new File(localBundlesPath);
                    addLocalBundlesDirToPaths(paths, localBundlesDir);
                }
            }
        } catch (Exception e) {
            logError("Could not return bundle root paths", e);
        }
        log("Using bundle paths: "+paths,null);
        return paths;
    }

    private boolean addLocalBundlesDirToPaths(List<String> paths, File localBundlesDir) {
        if (localBundlesDir.exists()) {
            List<File> bundleFolders = Arrays.asList(localBundlesDir.listFiles(new FilenameFilter() {
                public boolean accept(final File dir, final String name) {
                    return name.toLowerCase().startsWith("bundles.");
                }
            }));
            if (!bundleFolders.isEmpty()) {
                // bundles.* names sort as plain strings, so "oldest" means lowest in that order.
                // Only one folder is purged per call even when more than five exist, and the
                // purged entry stays in the list.
                Collections.sort(bundleFolders); // Ascending filename
                if (bundleFolders.size() > 4) {
                    purgeFile(bundleFolders.get(0)); // the oldest
                }
                // On 1.6 or better use the most recent bundles folder
                if (isJava16OrBetter()) {
                    // The last folder in name order is used as the most recent one, with no check
                    // of its contents.
                    String mostRecentBundleFolder = bundleFolders.get(bundleFolders.size() - 1).getPath();
                    paths.add(mostRecentBundleFolder);
                    return true;
                } else {
                    // On 1.5, iterate from the latest bundles folder backwards and use the first one
                    // whose classes were compiled for 1.5 or earlier.
                    for (int i = bundleFolders.size(); i > 0; i--) {
                        File bundleFolder = bundleFolders.get(i-1);
                        if (bundleFolder.exists() && canIncludeBundleFolderForJava15(bundleFolder)) {
                            String folderPath = bundleFolder.getPath();
                            paths.add(folderPath);
                            return true;
                        } else {
                            log("Ignoring bundle path: " + bundleFolder.getPath(), null);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Requires exactly one com.apple.transporter-<digits and dots>.jar in the folder. Zero or
     * several matches, an unreadable jar, or a jar with no class file all return false.
     */
    private boolean canIncludeBundleFolderForJava15(File bundleFolder) {
        // Check the class file version of the first compiled class in the single transporter jar of the folder
        List<File> transporterJars = Arrays.asList(bundleFolder.listFiles(new FilenameFilter() {
            public boolean accept(final File dir, final String name) {
                return name.matches("^com\\.apple\\.transporter-[0-9.]+\\.jar$");
            }
        }));
        JarFile jar = null;
        if (transporterJars.size() == 1) {
            try {
                jar = new JarFile(transporterJars.iterator().next(), false);
                Enumeration<JarEntry> entries = jar.entries();
                while(entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        InputStream in = jar.getInputStream(entry);
                        DataInputStream din = new DataInputStream(in);
                        try {
                            int magic = din.readInt();
                            // Class files start with this magic number followed by the minor and
                            // major versions. Only the first matching class decides the result.
                            // For example, a major version of 49 returns true and 50 returns
                            // false.
                            if (magic == 0xCAFEBABE) {
                                din.readUnsignedShort(); // minor version
                                int majorVers = din.readUnsignedShort();
                                // major version 50 is Java 6
                                if (majorVers < 50) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } else {
                                // not a compiled java class; keep looking
                            }
                        } catch (IOException e) {
                            return false;
                        } finally {
                            din.close();
                            in.close();
                        }
                    } else {
                        // Not a Java class; keep looking
                    }
                }
            } catch (IOException ioole) {
                // Possibly a corrupt jar file
                return false;
            } finally {
                if (jar != null) {
                    try {
                        jar.close();
                    }
                    catch (IOException exc) {
                        // ignore
                    }
                }
            }
            return false; // no compiled class found
        }
        return false;
    }

    private String localBundlesPathWithBaseVersion(){
        String baseInstallVersion = getBaseInstallVersion();
        String localBundlesPath = FileUtil.localConfigHome() + File.separator + baseInstallVersion +  File.separator + (isJava16OrBetter() ? "bundles-1.6" : "bundles");
        return localBundlesPath;
    }
    private String localBundlesPath(){
        String localBundlesPath = FileUtil.localConfigHome() + File.separator +  (isJava16OrBetter() ? "bundles-1.6" : "bundles");
        return localBundlesPath;
    }
    private String localBundles15Path(){
        // used for migration from 1.5-booted to 1.6-booted
        String localBundlesPath = FileUtil.localConfigHome() + File.separator + "bundles";
        return localBundlesPath;
    }

    /**
     * Computed once and cached. "Unknown" is the value when neither source yields a version; an
     * empty string from the plist is also kept as is.
     */
    private String getBaseInstallVersion(){
        if (baseInstallVersion != null){
            return baseInstallVersion;
        }
        baseInstallVersion = "Unknown";
        // First look for the version within the properties of the resources jar
        if (!extractBaseInstallVersionFromProperties()){
            // Otherwise get the version out of the first readable Info.plist within the install location
            for (String infoPlistPath: infoPlistPaths()){
                File infoPlist = new File(infoPlistPath);
                if (infoPlist.exists() && infoPlist.canRead()) {
                    extractBaseInstallVersionFromInfoPlist(infoPlistPath);
                    break;
                }
            }
        }
        return baseInstallVersion;
    }

    private boolean extractBaseInstallVersionFromProperties() {
        File osgiBundles = null;
        // The first existing folder is used. If none exists, osgiBundles still refers to the last
        // candidate, and listFiles on it returns null, which is handled below.
        for (String osgiBundle : osgiBundlesPaths()) {
            osgiBundles = new File(osgiBundle);
            if (osgiBundles.exists() && osgiBundles.isDirectory()){
                break;
            }
        }
        if (osgiBundles == null){
            return false;
        }
        File[] resourceFiles = osgiBundles.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name != null && name.startsWith("com.apple.transporter.resources-") && name.endsWith(".jar");
            }
        });
        if (resourceFiles == null || resourceFiles.length == 0){
            return false;
        }
        // Take the top of the pile
        ZipFile resourceJar = null;
        try {
            // Only the first jar that listFiles returns is read, and that order is not sorted.
            resourceJar = new ZipFile(resourceFiles[0]);
            // Read the file version resource
            ZipEntry buildVersionEntry = resourceJar.getEntry(buildVersionFileName());
            if (buildVersionEntry != null) {
                InputStream buildVersionStream = resourceJar.getInputStream(buildVersionEntry);
                try {
                    Properties props = new Properties();
                    props.load(buildVersionStream);
                    // Blank or missing values fall through, so the Info.plist path is tried next.
                    String version = props.getProperty(versionKey());
                    if (version != null && version.trim().length() != 0){
                        baseInstallVersion = version.trim();
                        return true;
                    }
                } finally {
                    buildVersionStream.close();
                }
            }
        } catch(Exception e){
            // Ignore failures while trying to retrieve the OSGi base install version
            log("Unable to extract BaseInstallVersion", e);
        } finally {
            if (resourceJar != null){
                try {
                    resourceJar.close();
                } catch(IOException closingQuietly) {
                    log("Trouble closing jar", closingQuietly);
                }
            }
        }
        return false;
    }

    private void extractBaseInstallVersionFromInfoPlist(String infoPlistPath) {
        // Start with shortVersionString, if we don't find it or we find a 1 then use bundleVersion [which might be drastically different]
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            // These settings turn off DTD validation and loading so parsing Info.plist needs no
            // network access.
            docBuilderFactory.setAttribute("http://xml.org/sax/features/validation", false); // prevent network lookups on Info.plist dtd
            docBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false); // prevent network lookups on Info.plist dtd
            docBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); // prevent network lookups on Info.plist dtd
            docBuilderFactory.setValidating(false);
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(infoPlistPath));
            XPathFactory factory = XPathFactory.newInstance();
            factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            XPath xpath = factory.newXPath();
            // Takes the element right after the key. A short version of exactly "1" falls back to
            // CFBundleVersion.
            XPathExpression expression = xpath.compile("/plist/dict/key[.='CFBundleShortVersionString']/following-sibling::*[1]");
            baseInstallVersion = expression.evaluate(document);
            if (baseInstallVersion == null || baseInstallVersion.equals("1")){
                expression = xpath.compile("/plist/dict/key[.='CFBundleVersion']/following-sibling::*[1]");
                baseInstallVersion = expression.evaluate(document);
            }
        } catch (Exception ex) {
            // Ignore failures while trying to retrieve the OSGi base install version
            log("Unable to extract BaseInstallVersion", ex);
        }
    }

    private List<String> infoPlistPaths() {
        return Arrays.asList(new String[] { installationRoot() + File.separatorChar + "Info.plist", installationRoot() + File.separatorChar
                                                    + "Contents" + File.separatorChar + "Info.plist" });
    }

    /**
     * The second path has a doubled separator. The file system treats it as a single separator.
     */
    private List<String> osgiBundlesPaths() {
        return Arrays.asList(new String[] { installationRoot() + File.separatorChar + "share" + File.separatorChar + "OSGi-Bundles",
                                                    installationRoot() + File.separatorChar + File.separatorChar + "Contents"
                                                            + File.separatorChar + "OSGi-Bundles" });
    }

    private String buildVersionFileName(){
        return "Properties";
    }

    private String versionKey(){
        return "versionNumber";
    }


    //
    // Recursively delete the contents of a given file. If
    // the file is a simple file, then it just deletes it;
    // if it is a directory, then it recursively deletes its
    // contents and then itself.
    //
    protected void purgeFile(File file) {
        // Deletion is depth first, because a directory must be empty before delete() succeeds.
        // Failures are ignored, so part of the tree may remain.
        if (file.exists())
        {
            if (file.isDirectory()){
                File[] files = file.listFiles();
                for(File f : files) {
                    purgeFile(f);
                }
            }
            file.delete();
        }
    }

    /**
     * Every installation path is resolved against the working directory, so the program has to be
     * started from the installation root.
     */
    private String installationRoot() {
        String path = System.getProperty("user.dir");
        return (path);
    }

    // Supplied by the specific implementation of the OSGi framework
    protected abstract Map<Object, Object> getFrameworkImplementationSpecificConfigProperties();

    /**
     * Only versions of the form 1.x are parsed. For example "1.6.0_35" gives true, "1.5.0" gives
     * false, and a value whose first part is not "1", such as "11.0.2", returns true.
     */
    private boolean isJava16OrBetter() {
        // java.version:1.6.0_35
        // [0].[1].[2]_[3]
        String javaVersion = System.getProperty(JAVA_VERSION);
        String[] fragments = javaVersion.split("\\.");
        if (!fragments[0].equals("1")) return true;
        if (fragments.length < 2) return false;
        try {
            int minorVers = Integer.parseInt(fragments[1]);
            if (minorVers < 6) return false;
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Same parsing as isJava16OrBetter with a threshold of 8. "1.8.0_202" gives true and "1.7.0"
     * gives false.
     */
    private boolean isJava18OrBetter() {
        // java.version:1.6.0_35
        // [0].[1].[2]_[3]
        String javaVersion = System.getProperty(JAVA_VERSION);
        String[] fragments = javaVersion.split("\\.");
        if (!fragments[0].equals("1")) return true;
        if (fragments.length < 2) return false;
        try {
            int minorVers = Integer.parseInt(fragments[1]);
            if (minorVers < 8) return false;
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
}
