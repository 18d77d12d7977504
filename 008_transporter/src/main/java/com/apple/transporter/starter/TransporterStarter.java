/*
 * Starts the tool inside an OSGi framework: it parses logging options, configures Log4j2,
 * optionally migrates the local bundle directories and runs a software update, then resolves and
 * deploys the needed bundles and hands the arguments to the service they register. Declarative
 * Services injects the collaborators, and activate attaches a listener that forwards OSGi log
 * entries to the launch logger. start drives the sequence: migrateDirectoryStructure,
 * configureRepoAdmin, then runTransporterService, which finds resources, deploys them through
 * loadBundlesForResources and calls runService. The RepositoryAdmin held in repoAdmin is shared by
 * all the lookup helpers and is replaced each time configureRepoAdmin restarts its bundle.
 */
package com.apple.transporter.starter;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.api.Startable;
import com.apple.transporter.launcher.util.DirectoryLock;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.log4j2.Log4J2ConfigurationTool;
import com.apple.transporter.obr.OBRDirectoryIndexer;
import com.apple.transporter.obr.OBRMigrator;
import com.apple.transporter.obr.RepositoryLocator;
import com.apple.transporter.obr.RepositoryLocator.BundleDirectory;
import com.apple.transporter.starter.util.LoggingOptionsParser;
import com.apple.transporter.starter.util.MiscUtils;
import com.apple.transporter.starter.util.OSContainerType;
import com.apple.transporter.starter.util.RepositoryLogWriter;
import com.apple.transporter.update.UpdateLogger;
import com.apple.transporter.update.Updater;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nonnull;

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

@Component(name = "com.apple.transporter.starter",
        scope = ServiceScope.SINGLETON)
public class TransporterStarter implements Startable {

    private BundleContext bundleContext;
    private ConfigurationAdmin configAdmin;
    private ResourceIndexer indexer;
    private RepositoryAdmin repoAdmin;
    private LogReaderService logReaderService;

    /**
     * Listener registered in activate; null once removeOSGiLogging has detached it, which makes
     * that method a no-op on later calls.
     */
    private RepositoryLogWriter logWriter;
    private LaunchLogger osgiLogger;
    /**
     * Created in start from the parsed verbosity; null until then, so logInfo and logError fall
     * back to osgiLogger or System.err before start runs.
     */
    private LaunchLogger updateLogger;

    private Logger logger;

    @Reference
    private Log4J2ConfigurationTool log4jConfigTool;

    /**
     * Keeps the context for later service lookups and starts forwarding OSGi log entries through a
     * RepositoryLogWriter wrapping osgiLogger.
     */
    @Activate
    protected void activate(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        logger = LogManager.getLogger();
        logger.info("Configuring logging...");
        logWriter = new RepositoryLogWriter(osgiLogger);
        logReaderService.addLogListener(logWriter);
    }

    @Deactivate
    void deactivate() {
        // The listener must be removed before logReaderService is cleared below, because
        // removeOSGiLogging dereferences it.
        removeOSGiLogging();
        bundleContext = null;
        configAdmin = null;
        indexer = null;
        osgiLogger = null;
        updateLogger = null;

        logReaderService = null;
        repoAdmin = null;
    }

    // ---[ Support methods ]--------------------------------------------------

    @Reference
    protected void setConfigAdmin(final ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;

        // Boolean.getBoolean reads the system property, so this runs only when -DdebugComponents
        // is set to true in any letter case.
        if (Boolean.getBoolean("debugComponents")) {
            try {
                Configuration logAdminConfig = configAdmin.getConfiguration("org.osgi.service.log.admin|org.apache.felix.scr", "?");
                Dictionary<String, Object> config = logAdminConfig.getProperties();
                // A configuration that was never set has no properties yet, so an empty table is
                // started instead of writing into null.
                if (null == config) {
                    config = new Hashtable<String, Object>();
                }
                config.put("ROOT", "DEBUG");
                logAdminConfig.update(config);
            }
            catch (IOException iox) {
                iox.printStackTrace();
            }
        }

    }

    @Reference
    protected void setIndexer(final ResourceIndexer indexer) {
        this.indexer = indexer;
    }

    @Reference
    protected void setLogger(final LaunchLogger logger) {
        this.osgiLogger = logger;
    }

    @Reference
    protected void setLogReaderService(final LogReaderService logReaderService) {
        this.logReaderService = logReaderService;
    }


    /**
     * Returns -1 on bad logging options; otherwise returns what runService returns, which is 1
     * when the service cannot be found or fails to start.
     */
    public int start(String[] argv, Properties props) throws Exception {
        Pair<String[], Dictionary<String, Object>> loggingParserResults = null;

        // Parse arguments to determine logging level
        try {
            loggingParserResults = LoggingOptionsParser.parseArgs(argv);
        }
        catch (IllegalArgumentException iax) {
            logError(iax.getMessage(), null);
            return -1;
        }

        // Initialize Log4j2 with log level
        log4jConfigTool.configure(loggingParserResults.right);


        // The raw cast reads the "v" option from the parsed logging dictionary; when it is absent,
        // logLevel is null and the update logger stays enabled, since only the exact value "off"
        // disables it.
        final String logLevel = (String) ((Dictionary) loggingParserResults.right).get("v");
        updateLogger = new UpdateLogger(!"off".equals(logLevel));

        Optional<OSContainerType> optContainerType = OSContainerType.detectType();
        if (optContainerType.isPresent()) {
            // The detected container name is published as a system property so code started later
            // can read it.
            System.setProperty("transporter.container.type", optContainerType.get().name());
        }

        // Updates run outside a container, or inside one only when the allow.container.update
        // system property is true.
        if (!optContainerType.isPresent() || Boolean.getBoolean("allow.container.update")) {
            // In this block is where the updates takes place.
            try {
                migrateDirectoryStructure();
            }
            catch (Exception ex) {
                // A failed migration is logged but not rethrown, so the update check and startup
                // still go ahead.
                logError(ex.getMessage(), ex);
            }
            configureRepoAdmin(props, true);
        } else {
            // Reached only when a container was detected and updates were not explicitly allowed.
            if (optContainerType.isPresent()) {
                updateLogger.log("Running inside of a " + optContainerType.get() + " container. Bypassing automatic software update.");
            } else {
                updateLogger.log("Bypassing automatic software update.");
            }
        }

        // Runs in every case; after an update pass this second call restarts the RepositoryAdmin
        // bundle and adds the local index files found on disk at this point.
        configureRepoAdmin(props, false);
        return runTransporterService(argv, props);
    }

    private void removeOSGiLogging() {
        if (null != logWriter) {
            logReaderService.removeLogListener(logWriter);
            logWriter = null;
        }
    }

    private void migrateDirectoryStructure() throws Exception {
        // If necessary, create the obr directory
        // Then create directory/lock and issue lock()
        File obrDir = new File(FileUtil.localConfigHome(), "obr");
        // An existing directory is accepted as is; mkdirs failing on a missing directory aborts
        // the migration before any lock is taken.
        if (!obrDir.exists() && !obrDir.mkdirs()) {
            throw new IllegalStateException("Could not create directory: " + obrDir.getAbsolutePath());
        }
        DirectoryLock obrDirLock = new DirectoryLock(obrDir);
        // The lock is held for the whole locate, migrate and reindex sequence and is released by
        // try-with-resources even when a step throws.
        try (final AutoCloseable x = obrDirLock.lock()) {
            RepositoryLocator locator = new RepositoryLocator(false, true);
            List<BundleDirectory> bundleDirs = locator.locate(Collections.singletonList(FileUtil.localConfigHome()));
            OBRMigrator migrator = new OBRMigrator(obrDir, updateLogger);

            for (BundleDirectory bundleDir : bundleDirs) {
                migrator.migrateBundleDirectory(bundleDir);
            }

            // Reindex the destinations the migration modified.
            Collection<Pair<Version, File>> modifiedDestinations = migrator.getModifiedDestinations();
            // Only destinations the migrator reports as changed are reindexed, each with its
            // version and directory from the pair.
            if (!modifiedDestinations.isEmpty()) {
                for (Pair<Version,File> pair : modifiedDestinations) {
                    try (final OBRDirectoryIndexer ix = new OBRDirectoryIndexer(indexer, pair.left, pair.right)) {
                        ix.setLogger(updateLogger);
                        ix.start();
                        ix.indexAnyOthers();
                    }
                }
            }
        }
    }

    /**
     * Collects file URLs for every index found under the obr directory, then the system
     * repository.xml if FileUtil returns one. A file whose URL cannot be built is logged and
     * skipped, so the list can be empty but is never null.
     */
    private List<URL> findLocalRepositoryURLs() throws Exception {
        List<URL> localRepositories = new ArrayList<>();

        File obrDir = new File(FileUtil.localConfigHome(), "obr");
        RepositoryLocator locator = new RepositoryLocator(true, false);
        if (obrDir.exists()) {
            List<BundleDirectory> bundleDirs = locator.locate(Collections.singletonList(obrDir));

            for (BundleDirectory bd : bundleDirs) {
                for (File index : bd.indexes) {
                    try {
                        URL indexURL = index.toURI().toURL();
                        localRepositories.add(indexURL);
                    }
                    catch (MalformedURLException mux) {
                        logError("could not create a url from file: " + index.getAbsolutePath(), mux);
                    }
                }
            }
        }

        // Also use the system repository.xml, if there is one.
        File systemRepositoryXML = FileUtil.systemRepositoryXML();
        if (null != systemRepositoryXML) {
            try {
                URL indexURL = systemRepositoryXML.toURI().toURL();
                localRepositories.add(indexURL);
            }
            catch (MalformedURLException mux) {
                logError("could not create a url from file: " + systemRepositoryXML.getAbsolutePath(), mux);
            }
        }

        return localRepositories;
    }

    /**
     * On the first call this only fetches the service. On later calls it stops and starts the
     * providing bundle, then looks the reference up again, because the earlier reference belongs
     * to the stopped registration.
     */
    private void startOrRestartRepoAdmin() throws BundleException {
        ServiceReference<RepositoryAdmin> repoAdminSvcRef = bundleContext.getServiceReference(RepositoryAdmin.class);
        if (null == repoAdminSvcRef) {
            throw new IllegalStateException("Could not find RepositoryAdmin service");
        }

        if (null == repoAdmin) {
            repoAdmin = bundleContext.getService(repoAdminSvcRef);
            // The service object is kept in repoAdmin after ungetService, so the lookup count is
            // released right away.
            bundleContext.ungetService(repoAdminSvcRef);
        }
        else {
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

    private String defaultStaticUrlPrefix(final String dataCenter) {
        return "https://" + dataCenter + "/transporter/";
    }

    /**
     * With runUpdater true, the local index URLs go to the Updater together with this bundle's
     * version and any failure is logged, not thrown. With it false, each URL is added to the
     * RepositoryAdmin directly and a URL that fails is printed and skipped.
     */
    private void configureRepoAdmin(Properties props, boolean runUpdater) throws Exception {
        startOrRestartRepoAdmin();

        List<URL> localRepositories = findLocalRepositoryURLs();

        if (runUpdater) {
            // The data center host comes from the DataCenter.static.content system property, with
            // a fixed host as fallback, and is turned into an https URL prefix ending in
            // "/transporter/".
            final String dataCenter = System.getProperty("DataCenter.static.content", "contentdelivery.itunes.apple.com");
            final String defaultURLPrefix = defaultStaticUrlPrefix(dataCenter);

            try (final Updater updater = new Updater()) {
                updater.setDataCenter(dataCenter);
                updater.setDefaultURLPrefix(defaultURLPrefix);
                updater.setLogger(updateLogger);
                updater.setRepoAdmin(repoAdmin);
                updater.setResourceIndexer(indexer);

                updateLogger.log("Transporter is searching for new software components.");
                updater.performUpdate(localRepositories, bundleContext.getBundle().getVersion(), null);
                updateLogger.log("Update check complete.");
            }
            catch (Exception ex) {
                updateLogger.logError(ex.getMessage(), ex);
            }
        } else {
            for (URL url : localRepositories) {
                try {
                    repoAdmin.addRepository(url);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * All resources go into one resolver so their dependencies are resolved together; when
     * resolution fails nothing is deployed and the method returns normally, leaving runService to
     * find that the service is missing.
     */
    private void loadBundlesForResources(List<Resource> resources) {
        // Create a resolver
        Resolver resolver = repoAdmin.resolver();

        // Add each resource to the resolver
        for (Resource resource : resources) {
            osgiLogger.log("resolving: " + resource.getSymbolicName() + " version=" + resource.getVersion().toString());
            resolver.add(resource);
        }

        // Resolve and deploy the resources all at once...
        if (resolver.resolve(1)) {
            resolver.deploy(17);
        }
        else {
            // If anything is missing, log the unsatisfied requirements...
            for (Reason r : resolver.getUnsatisfiedRequirements()) {
                final Requirement req = r.getRequirement();

                // A requirement is reported only when no resource in any added repository can
                // provide it at all.
                final Resource[] found = repoAdmin.discoverResources(new Requirement[]{req});

                if (null == found || 0 == found.length) {
                    logError("\tunsatisfied requirement: " + r.getResource().getSymbolicName(), null);
                    logError("\t\t " + req.getFilter(), null);
                }
            }
        }

    }

    private Optional<Resource> findTransport(String transportType) throws InvalidSyntaxException {
        // Create a requirement to match...
        DataModelHelper helper = repoAdmin.getHelper();
        // Builds a requirement on the "core.transport" capability filtered by transport.type; for
        // example "ftp" gives the filter "(transport.type=ftp)".
        final Requirement req = helper.requirement("core.transport", String.format("(transport.type=%s)", transportType));
        Requirement[] requirements = {req};
        Resource[] resources = repoAdmin.discoverResources(requirements);

        if (null == resources || 0 == resources.length) {
            return Optional.empty();
        }
        if (resources.length > 1) {
            // After sorting with the comparator from MiscUtils, the first element is the one
            // returned.
            Arrays.sort(resources, MiscUtils.resourceComparator(true));
        }

        return Optional.of(resources[0]);
    }

    /**
     * Finds every resource offering an argument editor of any type and keeps one resource per
     * symbolic name, the first one after sorting.
     */
    private List<Resource> findArgumentEditorResources() {
        // Create a requirement to match...
        DataModelHelper helper = repoAdmin.getHelper();
        final Requirement req = helper.requirement("core.api.argumentEditor", "(editor.type=*)");
        Requirement[] requirements = {req};
        Resource[] resources = repoAdmin.discoverResources(requirements);

        if (null == resources || 0 == resources.length) {
            return Collections.emptyList();
        }
        if (resources.length > 1) {
            Arrays.sort(resources, MiscUtils.resourceComparator(true));
        }

        // Now choose a set of editors.
        // The requirement above should have found all editors. Keep the first
        // one for each symbolic name.
        List<Resource> results = new ArrayList<Resource>();
        // The check compares only against the previous name, so it relies on the sort placing
        // equal symbolic names next to each other; for sorted names A, A, B the result is A, B.
        String lastName = "";
        for (Resource resource : resources) {
            if (resource.getSymbolicName().equals(lastName)) {
                // we've selected one for this name already.
            }
            else {
                results.add(resource);
                lastName = resource.getSymbolicName();
            }
        }
        return results;
    }

    /**
     * With a null version any version of the name matches; otherwise only that exact version. No
     * match throws IllegalStateException rather than returning null.
     */
    private Resource findMaxResource(String symbolicName, Version version) throws IllegalStateException, InvalidSyntaxException {
        String filter;
        if (null == version) {
            filter = "(symbolicname=" + symbolicName + ")";
        }
        else {
            filter = String.format("(&(symbolicname=%s)(version=%s))", symbolicName, version);
        }
        Resource[] resources = repoAdmin.discoverResources(filter);

        if (null == resources || 0 == resources.length) {
            throw new IllegalStateException("could not find a resource for symbolic name: " + symbolicName + " version: " + version);
        }
        if (resources.length > 1) {
            Arrays.sort(resources, MiscUtils.resourceComparator(true));
        }

        return resources[0];
    }

    private Resource findMaxResourceGTE(@Nonnull String symbolicName, @Nonnull Version version) throws IllegalStateException, InvalidSyntaxException {
        assert symbolicName != null;
        assert version != null;

        // Limits matches to the same major version at or above the given one; for version 2.3.1
        // the filter is (version>=2.3.1) and not (version>=3), so 2.3.1 up to but excluding 3.0.0.
        String filter = String.format("(&(symbolicname=%s)(version>=%s)(!(version>=%d)))", symbolicName, version, (version.getMajor()+1));
        Resource[] resources = repoAdmin.discoverResources(filter);

        if (null == resources || 0 == resources.length) {
            throw new IllegalStateException("could not find a resource for symbolic name: " + symbolicName + " version: " + version);
        }
        if (resources.length > 1) {
            Arrays.sort(resources, MiscUtils.resourceComparator(true));
        }

        return resources[0];
    }

    private int runTransporterService(String[] argv, Properties props) throws Exception {
        List<Resource> resources = new ArrayList<>();
        // The main bundle's version anchors the others: resources must match it exactly and
        // softwaresupport must share its major version and be at least as new.
        Resource transporterResource = findMaxResource("com.apple.transporter.itmstransporter", null);
        resources.add(transporterResource);
        Version version = transporterResource.getVersion();
        resources.add(findMaxResource("com.apple.transporter.resources", version));
        resources.add(findMaxResourceGTE("com.apple.transporter.softwaresupport", version));
        resources.add(findMaxResource("com.apple.transporter.core-transport", null));

        // Add the transports listed in the "transports" property
        final String transports = props.getProperty("transports");
        if (null != transports) {
            // Split on commas without trimming, so "a, b" looks up "a" and " b" with its leading
            // space; a transport that is not found is logged and skipped.
            String[] split = transports.split(",");
            for (String s : split) {
                Optional<Resource> optResource = findTransport(s);
                if (optResource.isPresent()) {
                    resources.add(optResource.get());
                }
                else {
                    logInfo("Could not find transport type: " + s);
                }
            }
        }

        // Add in any argument editors we find
        resources.addAll(findArgumentEditorResources());

        loadBundlesForResources(resources);

        // Stop forwarding OSGi log entries once the resources are loaded,
        // unless component debugging is on.
        if (!Boolean.getBoolean("debugComponents")) {
            removeOSGiLogging();
        }

        return runService(argv, props, "com.apple.transporter.osgi.TransporterService", "iTMSTransporter", transporterResource);
    }

    /**
     * Uses the first service reference after sorting and calls, by reflection, the first of
     * start(String[], String, Properties), start(String[], String) or run(String[]) that exists,
     * passing the providing bundle's version as the String.
     */
    private int runService(String[] argv, Properties props, String interfaceName, String displayServiceName, Resource resource) throws BundleException {
        try {
            final ServiceReference<?>[] serviceReferences = bundleContext.getServiceReferences(interfaceName, null);

            if (null == serviceReferences || 0 == serviceReferences.length) {
                logError("could not find the service with interface (" + interfaceName + ")", null);
                return 1;
            }

            if (serviceReferences.length > 1) {
                Arrays.sort(serviceReferences, MiscUtils.serviceReferenceComparator(true));
            }

            final ServiceReference<?> serviceReference = serviceReferences[0];
            final Object transporterService = bundleContext.getService(serviceReference);
            // The service object is still used after ungetService below; only the lookup count is
            // released here.
            bundleContext.ungetService(serviceReference);

            Object result = null;
            boolean failed = false;

            try {
                Method startMethod = transporterService.getClass().getMethod("start", String[].class, String.class, Properties.class);
                final String v = serviceReference.getBundle().getVersion().toString();
                result = startMethod.invoke(transporterService, argv, v, props);
            }
            catch (NoSuchMethodException nsmx) {
                failed = true;
            }

            if (failed) {
                try {
                    Method startMethod = transporterService.getClass().getMethod("start", String[].class, String.class);
                    final String v = serviceReference.getBundle().getVersion().toString();
                    result = startMethod.invoke(transporterService, argv, v);
                    failed = false;
                }
                catch (NoSuchMethodException nsmx) {
                    failed = true;
                }
            }

            if (failed) {
                failed = false;
                try {
                    Method runMethod = transporterService.getClass().getMethod("run", String[].class);
                    // The array is cast to Object so invoke passes it as the single argument
                    // instead of spreading it as varargs.
                    result = runMethod.invoke(transporterService, (Object) argv);
                }
                catch (NoSuchMethodException nsmx) {
                    failed = true;
                }
            }

            // An Integer result becomes the exit code; any other result, or none when no candidate
            // method exists, yields 0.
            if (result instanceof Integer) {
                return (Integer) result;
            }
            return 0;

        }
        catch (InvocationTargetException ite) {
            // The cause is what the service threw; the wrapper is logged only when no cause is
            // present.
            Throwable exceptionToLog = ite.getCause();
            if (null == exceptionToLog) {
                exceptionToLog = ite;
            }
            logError("An error occurred while trying to start the " + displayServiceName, exceptionToLog);
        }
        catch (Exception re) {
            logError("An error occurred while trying to start the " + displayServiceName, re);
        }
        return 1;
    }

    /**
     * Writes to the first enabled logger, update logger before OSGi logger, and falls back to
     * System.err when neither exists or is enabled.
     */
    private void logInfo(String message) {
        if (null != updateLogger && updateLogger.isLoggingEnabled()) {
            updateLogger.log(message);
        }
        else if (null != osgiLogger && osgiLogger.isLoggingEnabled()) {
            osgiLogger.log(message);
        }
        else {
            System.err.println(message);
        }
    }

    /**
     * Same fallback order as logInfo; on System.err the stack trace is printed too when an
     * exception is given.
     */
    private void logError(String message, Throwable ex) {
        if (null != updateLogger && updateLogger.isLoggingEnabled()) {
            updateLogger.logError(message, ex);
        }
        else if (null != osgiLogger && osgiLogger.isLoggingEnabled()) {
            osgiLogger.logError(message, ex);
        }
        else {
            // if there is anything bad really bad happening, let's at least
            // try to report it.
            System.err.println(message);
            if (null != ex) {
                ex.printStackTrace(System.err);
            }
        }
    }
}
