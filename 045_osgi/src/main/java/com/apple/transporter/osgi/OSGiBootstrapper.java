package com.apple.transporter.osgi;

import com.apple.transporter.util.ConfigurationUtil;
import com.apple.transporter.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Base class for OSGi bootstrapping.  To bootstrap OSGi,
 * create a subclass with the public static void main method
 * that calls OSGiBootstrapper.bootstrap().
 */
abstract public class OSGiBootstrapper {


    private boolean loggingEnabled = false;
    private List<Bundle> installedBundles = new ArrayList<Bundle>();

    private final static long ONE_WEEK = (1000L * 60L * 60L * 24L * 7L);
    private static long maxCacheFolderAge = ONE_WEEK;
    static {
        String maxAge = System.getProperty("com.apple.transporter.cacheFolderPruneAgeHours");
        if(maxAge != null) {
            try {
                // The property is given in hours and stored in milliseconds, for example 48
                // becomes 172,800,000. A value that is not a number leaves the one-week default in
                // place.
                maxCacheFolderAge = Long.parseLong(maxAge) * 60L * 60L * 1000L;
            } catch(NumberFormatException e) {
                // no need to do anything
            }
        }
    }

    private void logError(String message, Throwable e) {
        Throwable exceptionArg = null;

        if (loggingEnabled) {
            exceptionArg = e;
        } else if (!loggingEnabled && e != null && message != null) {
            message += " Exception's name: " + e.getClass().getName()
                    + ", Exception's message: " + e.getMessage();
        }

        // errors are always printed, regardless of the logging setting
        boolean keep = loggingEnabled;
        // Logging is switched on just for this call so errors always reach stderr, then restored
        // to the caller's setting. When logging was off, the exception's class and message were
        // appended to the text above in place of a stack trace.
        loggingEnabled = true;
        log(message, exceptionArg);
        loggingEnabled = keep;
    }

    private void log(String message, Throwable e) {
        if (loggingEnabled) {
            System.err.println(message);
            if (e != null) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * To use this method, create a main method in the subclass and
     * then call this method.  On completion, the method will set exit code.
     *
     * @param argv The parameters passed in to the main method.
     */
    public void bootstrap(String[] argv) {

        // check if logging is enabled at startup.
        for (int i=0; i<argv.length; i++) {
            if (argv[i].equalsIgnoreCase("-enableOSGiLogging")) {
                loggingEnabled = true;
                // The flag is blanked rather than removed, so argv keeps its length and the
                // updater and transporter services receive an empty string in its place. Only the
                // first occurrence is consumed.
                argv[i] = "";
                break;
            }
        }
        try {
            if (loggingEnabled) {
            }
        } catch (Throwable t) {
            // ignore.  just failing at this point softly.
        }

        //Determine the osgi cache folder.  If we can't get config home, use temp.
        File localConfigHome = FileUtil.localConfigHome();

        if (localConfigHome == null) {
            // config home could not be determined, setting to temp folder.
            try {
                localConfigHome = File.createTempFile("itmstransporter_", null);
                // createTempFile only serves to obtain a unique name under the temp directory. The
                // file is deleted so that "osgi-cache" can be built beneath that path. Other
                // exceptions are logged only, which leaves localConfigHome null and makes the root
                // "null/osgi-cache".
                localConfigHome.delete();
            } catch (IOException e) {
                logError("Could not determine OSGi cache folder", e);
                System.exit(1);
            } catch (Exception re) {
                logError("An error occurred while trying to determine OSGi cache folder.", re);
            }
        }

        String cacheFolderRoot = localConfigHome + File.separator + "osgi-cache";
        // Pruning runs before a new cache folder is created, so the folder for this run is never a
        // candidate.
        cleanupCacheFolder(cacheFolderRoot);

        // Each run gets its own storage folder under the cache root, named by a random lowercase
        // UUID. Concurrent launches therefore do not share framework state.
        String cacheFolder = cacheFolderRoot + File.separator + java.util.UUID.randomUUID().toString().toLowerCase();

        // Stays 1 unless runTransporter returns, so any startup failure exits with code 1.
        int result = 1;
        try {

            // Get the FrameworkFactoryClass name...
            String frameworkFactoryClassName = getFrameworkFactoryClassName();

            // Load the framework factory.
            Class<FrameworkFactory> frameworkFactoryClass = (Class<FrameworkFactory>) Class.forName(frameworkFactoryClassName);

            // Create an instance of the framework factory.
            FrameworkFactory frameworkFactory = frameworkFactoryClass.newInstance();

            // Create an instance of the felix framework with custom properties.

            Map<Object, Object> configProperties = getFrameworkImplementationSpecificConfigProperties();
            // These keys are set after the subclass properties, so they override any values the
            // subclass supplied for the same keys.
            configProperties.put("org.osgi.framework.bootdelegation", "sun.*,com.sun.*,javax.xml.namespace,org.w3c.*");
            configProperties.put("org.osgi.framework.storage", cacheFolder);
            configProperties.put("org.osgi.framework.system.packages.extra", "com.sun.xml.bind.*");

            Framework framework = frameworkFactory.newFramework(configProperties);
            // Initialize the framework, but don't start it yet.
            framework.init();

            log("OSGi framework initialized", null);
            final BundleContext context = framework.getBundleContext();

            //OSGi auto-start bundle
            framework.start();



            // Discover available bundles.
            Map<String, Manifest> locations = bundleLocations();

            // Separate fragment bundles from all others.  We'll need to load all other bundles
            // before installing fragments.
            SortedMap<Manifest, String> fragments = new TreeMap<Manifest, String>(new Comparator<Manifest>() {

               // Orders fragments by Bundle-SymbolicName, then by Bundle-Version compared as plain
               // strings, so "1.10" sorts before "1.9". A missing header on either manifest makes
               // this throw NullPointerException, which aborts startup through the outer catch.
               // Two fragments with equal name and version compare as 0, so the later one replaces
               // the earlier in the map and is never installed.
               public int compare(Manifest o1, Manifest o2) {
                  String symbolicName1 = o1.getMainAttributes().getValue("Bundle-SymbolicName");
                  String version1 = o1.getMainAttributes().getValue("Bundle-Version");
                  String symbolicName2 = o2.getMainAttributes().getValue("Bundle-SymbolicName");
                  String version2 = o2.getMainAttributes().getValue("Bundle-Version");

                  if (symbolicName1.equals(symbolicName2)) {
                      return version1.compareTo(version2);
                  } else {
                      return symbolicName1.compareTo(symbolicName2);
                  }
               }
            });

            // HashMap keys have no defined order, so non-fragment bundles are installed in an
            // arbitrary order. Jars whose location contains "org.apache.felix.main" are never
            // installed.
            for (String location : locations.keySet()) {
                if(location.indexOf("org.apache.felix.main") == -1) {

                    Manifest manifest = locations.get(location);
                    if (manifest.getMainAttributes().getValue("Fragment-Host") != null) {
                        fragments.put(manifest, location);
                    } else {
                        try {
                            Bundle bundle = context.installBundle(location);
                            installedBundles.add(bundle);
                        } catch (BundleException e) {
                            // A BundleException whose cause is an IOException is treated as a disk
                            // problem and stops the whole startup. Any other install failure only
                            // skips that bundle.
                            if(e.getCause() instanceof IOException) {
                                System.err.println("Failed to start bundle.  Please ensure your home directory volume is not full.");
                                throw new RuntimeException(e);
                            } else {
                                logError("An error occurred while adding bundles for the software update process.  "
                                        + "Transporter will try to continue.  " + e.getMessage(), null);
                            }
                        }
                    }
                }
            }

            // Install all fragments.
            for (Manifest manifest : fragments.keySet()) {
                String location = fragments.get(manifest);
                Bundle bundle = context.installBundle(location);
                installedBundles.add(bundle);
            }

            // Start all non-fragment bundles.
            for (Bundle bundle : installedBundles) {
                if (bundle.getHeaders().get("Fragment-Host") == null) {
                    startBundle(bundle);
                } else {
                    log("Found bundle fragment #" + bundle.getBundleId() + " " + bundle.getSymbolicName() + ":" + bundle.getVersion().toString(), null);
                }
            }

            // The updater always runs before the transporter, and its failures are logged without
            // stopping the transporter run.
            runUpdater(argv, context);
            result = runTransporter(argv, context);
            try {
                // Stop all bundles...
                for (Bundle bundle : installedBundles) {
                    try {
                        bundle.stop();
                    } catch (Exception e) { /* ignore stop failures and move on. */ }
                }
                framework.stop();
            } catch (Exception e) {
                // ignore.
            }
        } catch (Exception e) {
            logError("Startup failure while trying to process software updates.", e);
        }

        // Always true at this point. The storage folder is removed right away, not on JVM exit,
        // after the framework has stopped.
        if (cacheFolder != null) {
            purgeFile(new File(cacheFolder), false);
        }

        System.exit(result);
    }

    // delete any cache folders older than maxCacheFolderAge (one week by default).
    private void cleanupCacheFolder(String cacheFolderRoot) {
        File file = new File(cacheFolderRoot);
        if(file.exists()) {
            // A plain file in the cache root's place is removed so the framework can create the
            // directory there. Age is judged by lastModified of each top-level entry only.
            if(file.isFile()) {
                file.delete();
            } else {
                File[] files = file.listFiles();
                for (File oldFile : files) {
                    if ((System.currentTimeMillis() - oldFile.lastModified()) > maxCacheFolderAge) {
                        purgeFile(oldFile, false);
                    }
                }
            }
        }
    }

    private void startBundle(Bundle bundle) {
        log ("Starting bundle #" + bundle.getBundleId() + " " + bundle.getSymbolicName() + ":" + bundle.getHeaders().get("Bundle-Version"), null);
        try {
            bundle.start();
        } catch(BundleException e) {
            logError("An error occurred while starting bundles for the software update process.  "
                    + "Transporter will try to continue.  " + e.getMessage(), null);
        }
    }


    private void runUpdater(String[] argv, BundleContext context) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        try {
            ServiceReference[] serviceReferences = context.getServiceReferences("com.apple.transporter.updater.UpdaterService", null);
            // How a reference is chosen, including for a null or empty array, depends on
            // ConfigurationUtil. A null reference reaches getService and ends in the generic
            // catch.
            ServiceReference serviceReference = ConfigurationUtil.getServiceReference(null, serviceReferences);
            Object service = context.getService(serviceReference);
            // run(String[]) is called reflectively because the service type belongs to a bundle
            // and is not visible to this class loader.
            Method runMethod = service.getClass().getMethod("run", new Class[]{String[].class});
            runMethod.invoke(service, new Object[] {argv});
        } catch(InvalidSyntaxException e) {
            logError("Failed to start updater service", e);
        } catch (Exception re) {
            logError("An error occurred while trying to start the updater service.", re);
        }
    }

    private int runTransporter(String[] argv, BundleContext context) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        try {
            ServiceReference[] serviceReferences = context.getServiceReferences("com.apple.transporter.osgi.TransporterService", null);
            ServiceReference serviceReference = ConfigurationUtil.getServiceReference(System.getProperty("com.apple.transporter.runVersion"), serviceReferences);

            if (serviceReference != null) {
                Object transporterService = context.getService(serviceReference);
                Method runMethod = transporterService.getClass().getMethod("run", new Class[]{String[].class});
                Object result = runMethod.invoke(transporterService, new Object[] {argv});
                // A non-Integer result, including null from a void run, counts as success with
                // exit code 0.
                if(result instanceof Integer) {
                    return (Integer) result;
                }
                return 0;
            } else {
                // Reached when no service matches the com.apple.transporter.runVersion property;
                // the method then returns exit code 1.
                System.err.println("Run version not found.  Please try again.");
            }

        } catch(InvalidSyntaxException e) {
            logError("Failed to start transporter", e);
        } catch (Exception re) {
            logError("An error occurred while trying to start transporter.", re);
        }
        return 1;
    }

    /**
     * Get the Felix framework factory class that should be loaded.
     * @return the Felix framework factory class
     */
    private String getFrameworkFactoryClassName() throws IOException{

        // Read the file "/META-INF/services/org.osgi.framework.launch.FrameworkFactory"
        // from the class path.
        String frameworkFactoryClassName;

        InputStream in = FrameworkFactory.class
                .getResourceAsStream("/META-INF/services/org.osgi.framework.launch.FrameworkFactory");

        try {
            // The services file is expected to hold just the factory class name, so surrounding
            // whitespace is trimmed. The default charset is used for decoding. If the resource is
            // missing, in is null and toByteArray throws, which aborts startup.
            frameworkFactoryClassName = new String(toByteArray(in)).trim();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        log("Using OSGi FrameworkFactory: " + frameworkFactoryClassName, null);
        return frameworkFactoryClassName;
    }

    private byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int c;
        // read returns -1 only at end of stream. A count of 0 is written as nothing and the loop
        // keeps reading.
        while ((c = is.read(buf)) >= 0) {
            os.write(buf, 0, c);
        }

        return os.toByteArray();
    }




    //return a map of all the bundle jar locations to their manifests
    protected Map<String, Manifest> bundleLocations() {
        Map<String, Manifest> locations = new HashMap<>();
        for (String rootPath : this.bundleRootPaths()) {
            File dir = new File(rootPath);
            if (dir.exists() && dir.isDirectory()) {
                File[] jars = dir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".jar");
                    }
                });

                for (File jar : jars) {
                    try {
                        JarFile jarFile = new JarFile(jar);
                        Manifest manifest = jarFile.getManifest();

                        if (manifest != null) {
                            Attributes attrs = manifest.getMainAttributes();
                            if (attrs.getValue("Bundle-Name") != null) {
                                // Only jars whose manifest has Bundle-Name are treated as bundles.
                                // The "reference:" prefix makes the framework use the jar in place
                                // instead of copying it into the cache.
                                locations.put("reference:file:" + jar.getPath(), manifest);
                            }
                        }
                    } catch (Exception e) {
                        log("Error processing jar " + jar.getPath(), e);
                    }
                }
            }
        }
        return locations;
    }

    /**
     * @return the paths where bundle jar files can be found.
     */
    protected Collection<String> bundleRootPaths() {

        List<String> paths = new ArrayList<String>();

        try {
            paths.add(installationRoot() + "/Contents/OSGi-Bundles/");
            paths.add(installationRoot() + "/Contents/Extensions/");

            // Check the bundles folder in the local config home for additional folders.

            String localBundlesPath = FileUtil.localConfigHome() + File.separator + "bundles";
            File localBundlesDir = new File(localBundlesPath);

            if (localBundlesDir.exists()) {
                // local bundles folder exists.  Look for the versioned bundle folders in it.
                List<File> bundleFolders = Arrays.asList(localBundlesDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().startsWith("bundles.");
                    }
                }));

                if (!bundleFolders.isEmpty()) {

                    // File sorting is lexicographic by path, so "bundles.10" sorts before
                    // "bundles.9". The last entry is taken as the newest.
                    Collections.sort(bundleFolders);

                    // If we have more than 4 versions of the bundles, purge the oldest one.
                    if (bundleFolders.size() > 4) {
                        // At most one folder is removed per launch, and the removed folder is not
                        // the one added below.
                        purgeFile(bundleFolders.get(0), false);
                    }

                    // Add the newest bundle folder to the path.
                    String mostRecentBundleFolder = bundleFolders.get(bundleFolders.size() - 1).getPath();
                    paths.add(mostRecentBundleFolder);

                }
            }
        } catch (Exception e) {
            logError("Could not return bundle root paths", e);
        }

        log("Using bundle paths: " + paths, null);
        return paths;
    }

    /**
     * Implemented by subclasses to configure framework specific
     * implementation properties.
     *
     * @return the Framework implementation specific configuration.  The returned Map must be
     * modifiable, since further properties are added to it.
     */
    abstract protected Map<Object, Object> getFrameworkImplementationSpecificConfigProperties();

    /**
     * tries to delete the file and contents on the disk while taking care of possible
     * special cases.
     * @param file file to be deleted
     * @param onExit whether to delete on JVM exit instead of immediately
     */
    protected void purgeFile(File file, boolean onExit) {
        if (file.exists()) {
            if (file.isDirectory()) {
                // Children are deleted first because File.delete fails on a non-empty directory.
                // Delete failures are ignored silently.
                for (File f : file.listFiles())
                    purgeFile(f, onExit);
            }
            if (onExit)
                file.deleteOnExit();
            else file.delete();

        }
    }


    private String installationRoot() {
        String path = System.getProperty("user.dir");

        return path;
    }



}
