package com.apple.transporter;

import com.apple.transporter.core.api.ArgumentPreProcessor;
import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.api.DataCentersExhaustedException;
import com.apple.transporter.core.api.EventLogger;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.api.TransporterServices;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.collections.ImmutableMapBuilder;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.events.ImmutableExitEvent;
import com.apple.transporter.core.log.events.ImmutablePhaseChangeEvent;
import com.apple.transporter.core.mode.CommonPhases;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportProperties;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.util.ConfigurationUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.ParentProcessWatcher;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.util.SystemUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceOperation;
import com.apple.transporter.core.webservice.WebServiceOperationRegistry;
import com.apple.transporter.factory.OperationFactory;
import com.apple.transporter.factory.WebServiceFactory;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.launcher.util.OSContainerType;
import com.apple.transporter.operation.option.AuthSharedSecretOption;
import com.apple.transporter.operation.option.DSTokenOption;
import com.apple.transporter.operation.option.Hsa2HeadersOption;
import com.apple.transporter.operation.option.JSONWebTokenOption;
import com.apple.transporter.stats.api.StatisticCollector;
import com.apple.transporter.toolregistry.api.ToolRegistry;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.json.simple.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Application Class.
 */
public class Application {

    /// An extra <code>PrintStream</code> object for outputting the XML data
    public static PrintStream XMLStream = System.out;

    /// Defines if the password should be displayed on the command line
    public static boolean hidePassword = true;

    /// the command line args
    private static String[] commandLineArgs;

    /// determines whether or not transfer throughput should be displayed by the <code>PercentageView</code>
    public static boolean shouldDisplayThroughput = false;

    /// This flag effects the deletion of packages after a successful -verify or -upload request
    public static boolean shouldDeleteSuccessfulPackages = false;

    /// This flag determines if we should perform checksum of the local asset data
    private static boolean shouldPerformChecksum;

    /// This flag determines if we should verify after delivering the asset back to IT
    private static boolean shouldDoAssetReplacementVerification;

    /// This flag determines if the chapters XML should be validated
    private static boolean shouldValidateChaptersXML;

    /// This flag determines if we should write summary data to a file or not
    private static boolean shouldWriteSummaryToFile = false;

    /// Summary file write path
    private static String summaryFileWritePath;

    /// Summary file writer
    private static Writer summaryFileWriter = null;

    /**
     * A reference to the osgi bundle context.
     */
    private static BundleContext bundleContext;

    private static CorrelationKey correlationKey;

    private static Optional<TransportHostTracker> optTransportHostTracker;

    private static StatisticCollector statisticCollector;
    private static ToolRegistry toolRegistry;

    private static TransporterServices transporterServices;

    private static DataCenterProvider dataCenterProvider;

    private static ScheduledExecutorService scheduledExecutorService;

    private static ArgumentPreProcessor argumentPreProcessor;

    /**
     * Main entry point.
     *
     * @param argv Array of command line arguments
     */
    public static void main(final String[] argv) {
        // The process exit status is whatever begin returns: 0 on success, 1 on failure, or the
        // code the option parser chose when it ended the run early.
        System.exit(begin(argv));
    }

    /**
     * Process the command line arguments.
     *
     * @param argv The command line arguments specified
     * @return Value to return or -1 to continue.
     */
    private static int processCommandLineArgs(final String[] argv) {
        // The raw arguments are saved before preprocessing, so commandLineArgsAsString reports
        // what the user typed rather than the merged transport list.
        setCommandLineArgs(argv); // save command line arguments for later
        final String[] modifiedArgs = preProcessArgs(argv);
        final CommandLineOptionProcessor options = new CommandLineOptionProcessor();
        // A result other than -1 means the options were fully handled (for example help or a parse
        // error) and the run should stop with that value as the exit code.
        return options.parse(modifiedArgs);
    }

    /**
     * Entry point for the application
     *
     * @param argv Command line arguments.
     * @return the exit code of the application
     */
    public static int begin(final String[] argv) {

        // This must come first, since the bundle context is later used to list bundles and to look
        // up the TransportHostTracker service.
        bundleContext = TransporterGlobalValues.getMainBundle().getBundleContext();

        // The statistic collector must be injected through setStatisticCollector before begin is
        // called; otherwise this line throws a NullPointerException.
        statisticCollector.startOperationReturningPreviousStatistic("clientApplication.start");

        final int result;
        try {
            // All real work happens in reallyBegin, so the cleanup in the finally block runs even
            // when it throws.
            result = reallyBegin(argv);
        }
        finally {
            // The scheduler is shut down first so no scheduled task keeps running while statistics
            // are stopped and temporary files are removed.
            stopScheduledExecutorService();

            statisticCollector.stop();

            // Boolean.getBoolean reads a JVM system property, such as -DdumpStats=true, not a
            // command line option.
            if (Boolean.getBoolean("dumpStats")) {
                final StringBuilder sb = new StringBuilder();
                sb.append("Statistics:\n");
                statisticCollector.dumpStatistics(sb);
                Logger.info(sb.toString());
            }

            // showBundles also turns on the tool listing, so one flag gives both the tool versions
            // and the bundle versions.
            if (Boolean.getBoolean("dumpVersions") || Boolean.getBoolean("showBundles")) {
                final StringBuilder sb = new StringBuilder("Tool Versions:").append('\n');
                boolean toolsRegistered = false;
                // The tool registry is optional; if it was never injected, the report says that no
                // tools are registered.
                if (null != toolRegistry) {
                    final Map<String, String> registeredTools = toolRegistry.getRegisteredTools();
                    toolsRegistered = !registeredTools.isEmpty();
                    registeredTools.forEach((toolName, toolVersion) -> sb.append('\t').append(toolName).append(" : ").append(toolVersion)
                                                                         .append('\n'));
                }
                if (!toolsRegistered) {
                    sb.append('\t').append("No tools are registered").append('\n');
                }
                Logger.info(sb.toString());
            }

            if (Boolean.getBoolean("showBundles")) {
                final Bundle[] bundles = bundleContext.getBundles();
                if (null != bundles && bundles.length > 0) {
                    final StringBuilder sb = new StringBuilder("Bundles:\n");
                    // Bundles are sorted by symbolic name so the listing is the same from run to
                    // run.
                    Stream.of(bundles).sorted(Comparator.comparing(Bundle::getSymbolicName)).map(
                            bundle -> "\t" + bundle.getSymbolicName() + " : " + bundle.getVersion())
                          .forEach(row -> sb.append(row).append('\n'));
                    Logger.info(sb.toString());

                }
            }

            // Temporary files are cleaned up on every path, including when reallyBegin throws.
            CoreFileUtil.cleanupFiles();
        }

        // This code runs only if reallyBegin returned normally. If it threw, the exception
        // propagates after the finally block, and no exit event is written and services are not
        // stopped.
        Logger.extreme("Returning " + result);

        ImmutableExitEvent.builder().code(result).build().map(Logger::writeEvent);

        // Services are stopped after the exit event is written, because writing the event may
        // still need the running services.
        transporterServices.stopServices();

        return result;
    }

    /**
     * Startup order matters here. Services must run before the correlation key is read, and the
     * command line is parsed before the event logger starts, so the logger sees settings made by
     * the options.
     */
    private static int reallyBegin(String[] argv) {

        transporterServices.startServices();

        correlationKey = transporterServices.getCorrelationKey();

        // If the parent process goes away, the JVM exits right away with status 1, without running
        // the cleanup in begin.
        final ParentProcessWatcher parentProcessWatcher = new ParentProcessWatcher(() -> System.exit(1));
        parentProcessWatcher.start();

        TransportProperties.transportSupplierRegistry().loadSuppliers();

        ConfigurationUtil.loadResourceProperties();

        final int result = processCommandLineArgs(argv);
        // Even on an early exit, the event logger is still started and the update messages are
        // shown before returning.
        final boolean exitEarly = result != -1;

        final EventLogger eventLogger = transporterServices.getEventLoggerProvider().get();
        try {
            eventLogger.start();
        }
        catch (IOException iox) {
            Logger.error("Could not start the event logger.", iox);
            // Exits with 1 when the event logger cannot start, even if the options parsed cleanly.
            return 1;
        }

        Logger.setEventLogger(eventLogger);

        // show ASU messages if not on a known container
        if (OSContainerType.detectType().isEmpty()) {
            // If the run exits early, the update messages are logged immediately; otherwise they
            // are queued and shown with the other messages after the operation.
            logAutomaticSoftwareUpdateMessages(exitEarly);
        }

        if (exitEarly) {
            return result;
        }

        // The data center provider is initialized only for runs that will really execute an
        // operation.
        transporterServices.getDataCenterProvider().initialize();

        // Make sure the configuration area is writable.
        if (CoreFileUtil.localConfigHome() == null) {
            final String userHomePath = Optional.ofNullable(CoreFileUtil.userHomeDirectory()).map(File::getAbsolutePath).orElse(null);
            Logger.info("Transporter is running as user: " + System.getProperty("user.name"));
            Logger.info("User home folder configured as: " + userHomePath);
            Logger.error("Your home folder must be writable in order to save run-time configuration data.  Please ensure your home folder exists and is writable.");
            return 1;
        }

        boolean wasSuccessful = true;

        // Create the XML header if necessary
        if (XMLUtil.shouldGenerateXML()) {
            generateXMLHeader();
        }

        Logger.info("iTMSTransporter : iTunes Store Transporter [" + System.getProperty("versionNumber") + "]");
        Logger.info("OS identifier: " + OperatingSystemUtil.getOSIdentifier());

        // The system property takes precedence; the TX_CONTAINER_TYPE environment variable is only
        // the fallback.
        final Optional<String> optContainerType = SysProps.getString("transporter.container.type", System.getenv("TX_CONTAINER_TYPE"));
        optContainerType.ifPresent(ct -> Logger.info("Container Type: " + ct));

        Logger.info(SystemUtil.memoryStatsString());

        logClientIfNeeded();

        // This builds the application info event payload. The compute entries take their values
        // from suppliers, which may return null for the container and client fields.
        final JSONObject json = (JSONObject) new ImmutableMapBuilder<String, Object>().put("application", "iTMSTransporter").put("version",
                System.getProperty("versionNumber")).put("os", OperatingSystemUtil.getOSIdentifier()).put("args", commandLineArgsAsString()).put(
                "correlation-key", getCorrelationKey().value()
                                                                                                                                                      ).compute("container", () -> optContainerType.orElse(null))
                                                                  .compute("client", () -> System.getProperty("transporter.client")).compute(
                                                                          "clientVersion", () -> System.getProperty("transporter.client.version")).map(
                JSONObject::new);

        ImmutablePhaseChangeEvent.builder().name(CommonPhases.Starting.getPhaseName()).type("json/ApplicationInfo").text(json.toJSONString())
                                 .build().map(Logger::writeEvent);

        // Get an instance of the web service interface
        final WebService service = WebServiceFactory.instance().createWebService();
        final WebServiceOperationRegistry factory = OperationFactory.defaultFactory(service);

        // real.mode is checked before m. A missing mode, or one with no registered operation,
        // gives a null operation.
        final Optional<String> mode = SysProps.getFirstString(new String[]{"real.mode", "m"});
        final WebServiceOperation operation = mode.map(factory::operationForMode).orElse(null);

        if (operation == null) {
            Logger.error("Unknown operation requested.");
            wasSuccessful = false;
        }
        else {
            Exception savedException = null;
            boolean exceptionAlreadyLogged = false;
            try {
                operation.preExecuteHook();
                // Session authentication is set up only after preExecuteHook and only for
                // operations that need it; a failure here is caught like a failure in execute.
                if (operation.requiresAuthentication()) {
                    service.establishSessionAuthentication();
                }
                wasSuccessful = operation.execute();
            }
            catch (final UnrecoverableOperationException e) {
                savedException = e;
                exceptionAlreadyLogged = true;
                Logger.error(e.getMessage());
                wasSuccessful = false;
            }
            catch (final DataCentersExhaustedException dcx) {
                savedException = dcx;
                exceptionAlreadyLogged = true;
                wasSuccessful = false;
                // Flush out any info and/or warning messages in case we have only these before failing.
                displayInfoMessages();
                displayWarningMessages();
                Logger.error(
                        "The Apple Content Delivery service is experiencing problems. See https://www.apple.com/support/systemstatus/ for information about major outages.");
                Logger.error("iTMSTransporter was unable to fail over to a different data center. Please retry your request later.");
            }
            catch (final Exception e) {
                savedException = e;
                exceptionAlreadyLogged = true;
                Logger.error("There was a general exception while executing", e);
                wasSuccessful = false;
            }
            finally {
                // postExecuteHook always runs, whether the operation succeeded or failed, and
                // receives the saved exception when there was one.
                operation.postExecuteHook(wasSuccessful, Optional.ofNullable(savedException), exceptionAlreadyLogged);
            }

            // Display the info and warning messages received from the result if any
            displayInfoMessages();
            displayWarningMessages();

        }

        // close the XML tag if necessary
        if (XMLUtil.shouldGenerateXML()) {
            generateXMLFooter();
        }

        // Close the summary file if necessary
        if (Application.shouldWriteSummaryToFile() && Application.summaryFileWriter() != null) {
            // Any close failure is ignored, since the exit code already reflects the operation
            // result.
            try {
                Application.summaryFileWriter().close();
            }
            catch (final IOException e) { /* suppress this */ }
        }

        if (System.getProperty("transporter.log.notificationcenter") != null) {
            // Garbage collection and the one-second pause give weakly held observers time to be
            // released before the registered observers are logged.
            System.gc();

            try {
                Thread.sleep(1000);
            }
            catch (final InterruptedException e) {
                /* its ok if we don't get all these sleep here */
            }

            Logger.extreme("Registered observers: " + NotificationCenter.defaultCenter().toString());
        }

        System.gc();

        // If the test succeeded return 0...
        if (wasSuccessful) {
            return 0;
        }
        // ...otherwise return 1
        return 1;
    }

    /**
     * This method writes the XML header data.
     */
    public static void generateXMLHeader() {
        // Write the needed XML
        writeSummary("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeSummary("<itunes_transporter>\n");
    }

    /**
     * This method generates the XML footer
     */
    public static void generateXMLFooter() {
        writeSummary("</itunes_transporter>\n");
    }

    /**
     * This method logs any ASU messages
     *
     * @param logImmediately boolean value if message should be logged as it is collected
     */
    public static void logAutomaticSoftwareUpdateMessages(final boolean logImmediately) {
        SysProps.getString("asu.message.warn").ifPresent(warn -> {
            if (logImmediately) {
                Logger.warn(warn);
            }
            else {
                addWarningMessage(warn);
            }
        });
        SysProps.getString("asu.message.info").ifPresent(info -> {
            // Messages queued here are shown by displayWarningMessages or displayInfoMessages
            // later, and duplicates are dropped.
            if (logImmediately) {
                Logger.info(info);
            }
            else {
                addInfoMessage(info);
            }
        });
    }

    @Deprecated
    public static long sleepDuration() {
        return TransporterGlobalValues.sleepDuration();
    }

    /**
     * @return if the password should be hidden in the output
     */
    public static boolean shouldHidePassword() {
        return hidePassword;
    }

    /**
     * @return If transfer throughput should be displayed by the <code>PercentageView</code>
     */
    public static boolean shouldDisplayThroughput() {
        return shouldDisplayThroughput;
    }

    /**
     * @param shouldDisplayThroughput - if transfer throughput should be displayed by the <code>PercentageView</code>
     */
    public static void setShouldDisplayThroughput(final boolean shouldDisplayThroughput) {
        Application.shouldDisplayThroughput = shouldDisplayThroughput;
    }

    /**
     * @return if the packages should be deleted after a successful -verify or -upload request
     */
    public static boolean shouldDeleteSuccessfulPackages() {
        return shouldDeleteSuccessfulPackages;
    }

    /**
     * @param shouldDeleteSuccessfulPackages if packages should be deleted after a successful -verify or -upload request
     */
    public static void setShouldDeleteSuccessfulPackages(final boolean shouldDeleteSuccessfulPackages) {
        Application.shouldDeleteSuccessfulPackages = shouldDeleteSuccessfulPackages;
    }

    /**
     * Accessor for the shouldPerformChecksum flag.
     *
     * @param newShouldPerformChecksum to set flag to.
     */
    public static void setShouldPerformChecksum(final boolean newShouldPerformChecksum) {
        shouldPerformChecksum = newShouldPerformChecksum;
    }

    /**
     * @return whether summary data should be written to a file
     */
    public static boolean shouldWriteSummaryToFile() {
        return shouldWriteSummaryToFile;
    }

    /**
     * @param shouldwriteSummary to set this to
     */
    public static void setShouldWriteSummaryToFile(final boolean shouldwriteSummary) {
        shouldWriteSummaryToFile = shouldwriteSummary;
    }

    /**
     * @return the summaryFileWritePath
     */
    public static String summaryFileWritePath() {
        return summaryFileWritePath;
    }

    /**
     * @param path to set summaryFileWritePath to
     */
    public static void setSummaryFileWritePath(final String path) {
        summaryFileWritePath = path;
    }

    /**
     * @return the summaryFileWriter
     */
    public static Writer summaryFileWriter() {
        return summaryFileWriter;
    }

    /**
     * @param writer to set the summaryFileWriter to
     */
    public static void setSummaryFileWriter(final Writer writer) {
        summaryFileWriter = writer;
    }

    /**
     * @param value to set to
     */
    public static void setCommandLineArgs(final String[] value) {
        // A copy is stored, so later changes to the caller's array do not affect the saved
        // arguments.
        commandLineArgs = Arrays.copyOf(value, value.length);
    }

    /**
     * @return String Array of command line arguments that were passed at application launch
     */
    public static String[] commandLineArgs() {
        return commandLineArgs;
    }

    /**
     * @return Single string of all the command line arguments
     */
    public static String commandLineArgsAsString() {
        // Returns an empty string if the arguments were never recorded.
        if (commandLineArgs() == null) {
            return "";
        }

        final String[] allArgsArray = commandLineArgs();
        final StringBuilder allArgsSansPassword = new StringBuilder();
        // These options are dropped together with the argument that follows them, so neither the
        // flag nor its value appears in the output.
        final Set<String> strippedOptions = new HashSet<>();
        strippedOptions.add("-CSAuthToken");
        strippedOptions.add("-CSPoolSize");
        strippedOptions.add("-CSPort");
        strippedOptions.add("-dumpStats");
        strippedOptions.add("-dumpVersions");
        // For these options the flag is kept but the next argument is masked. For example, "-u bob
        // -p secret" becomes "-u bob -p **hidden value**".
        final Set<String> hiddenValueParameters = new HashSet<>();
        hiddenValueParameters.add("-" + AuthSharedSecretOption.NAME);
        hiddenValueParameters.add("-" + DSTokenOption.NAME);
        hiddenValueParameters.add("-" + Hsa2HeadersOption.NAME);
        hiddenValueParameters.add("-" + JSONWebTokenOption.NAME);
        hiddenValueParameters.add("-p");
        hiddenValueParameters.add("-P");

        final int maxIndex = allArgsArray.length - 1;
        for (int i = 0; i < allArgsArray.length; i++) {
            String argValue = allArgsArray[i];

            if (strippedOptions.contains(argValue)) {
                continue;
            }
            // Strip out any values for the strippedOptions above, specifically those that contain sensitive data...
            final String previousValue = i > 0 ? allArgsArray[i - 1] : null;
            // The check looks only at the raw previous argument. The value after a stripped option
            // is removed even if that option was the last one, and the value of a stripped option
            // is not itself checked as a flag.
            if (null != previousValue) {
                if (strippedOptions.contains(previousValue)) {
                    continue;
                }
                if (hiddenValueParameters.contains(previousValue)) {
                    // mask the value of a sensitive option, keeping the option name itself.
                    argValue = "**hidden value**";
                }
            }

            allArgsSansPassword.append(argValue);

            // The separator depends on the array index, not on what was written, so stripped
            // trailing arguments can leave a trailing space.
            if (i < maxIndex) {
                allArgsSansPassword.append(" ");
            }
        }

        final String x = allArgsSansPassword.toString();
        // Side effect: the masked command line is also published as a system property for other
        // components to read.
        System.setProperty("transporter.launch.arguments", x);
        return x;
    }

    /**
     * Does the SOAP response contain an error message?
     *
     * @param returnValue SOAP response as a <code>Map</code> object
     * @return A flag indicating the status of the SOAP response.
     * @deprecated Use {@link WebServiceUtil#doesContainSOAPError(Map)} instead.
     */
    @Deprecated
    public static boolean doesContainSOAPError(final Map<String, Object> returnValue) {
        return WebServiceUtil.doesContainSOAPError(returnValue);
    }

    /**
     * Display error messages in the SOAP response.
     *
     * @param returnValue SOAP response as a <code>Map</code> object
     * @deprecated Use {@link WebServiceUtil#displaySOAPErrorMessages(Map, XMLUtil.XMLTag, int, boolean)} instead.
     */
    @Deprecated
    public static void displaySOAPErrorMessages(final Map<String, Object> returnValue) {
        WebServiceUtil.displaySOAPErrorMessages(returnValue, null, 1, true);
    }

    /**
     * Display error messages in the SOAP response.
     *
     * @param returnValue   SOAP response as a <code>Map</code> object
     * @param parentTag     The XMLTag to which the error messages should be added
     * @param xmlIndentTabs Number of indents for XML output
     * @param shouldWriteXML A flag indicating whether XML should be written to output.
     * @deprecated Use {@link WebServiceUtil#displaySOAPErrorMessages(Map, XMLUtil.XMLTag, int, boolean)} instead.
     */
    @Deprecated
    public static void displaySOAPErrorMessages(final Map<String, Object> returnValue, final XMLUtil.XMLTag parentTag, final int xmlIndentTabs,
                                                final boolean shouldWriteXML) {
        WebServiceUtil.displaySOAPErrorMessages(returnValue, parentTag, xmlIndentTabs, shouldWriteXML);
    }

    /// This array contains warnings returned by the methods.
    private static final List<String> WarningsForAllMethods = new ArrayList<>();

    /**
     * Adds a warning message that is not yet present in the warnings collection, for display at the end.
     *
     * @param warning A warning message
     */
    public static void addWarningMessage(final String warning) {
        // Duplicates are dropped and insertion order is kept. The contains check is a linear scan,
        // which is fine for small lists.
        if (!WarningsForAllMethods.contains(warning)) {
            WarningsForAllMethods.add(warning);
        }
    }

    /**
     * Check ReturnValue for WARNINGS and collect them to warnings collection
     *
     * @param returnValue SOAP response as a <code>Map</code> object
     */
    public static void collectWarningMessages(final Map<String, Object> returnValue) {
        // Return immediately if the return value is invalid.
        if (returnValue == null) {
            return;
        }

        // Find and collect the warning messages.
        final String key = System.getProperty("warningsKey");
        // The key name comes from a system property. If the stored value is not an Object array,
        // this cast throws ClassCastException.
        final Object[] warnings = (Object[]) returnValue.get(key);
        if (warnings != null) {
            for (final Object warning : warnings) {
                if (warning instanceof String) {
                    final String warningMessage = (String) warning;
                    if (!WarningsForAllMethods.contains(warningMessage)) {
                        WarningsForAllMethods.add(warningMessage);
                    }
                }
            }
        }
    }

    /**
     * Displays the collected warnings and resets the warning array.
     */
    public static void displayWarningMessages() {
        // Return if there is nothing in the warnings array
        if (WarningsForAllMethods.isEmpty()) {
            return;
        }

        // Otherwise write each warning.
        Logger.info("The following warnings were received from Apple's web service ...");
        for (final String msg : WarningsForAllMethods) {
            Logger.warn(msg);
        }

        // Reset the WarningsForAllMethods array
        WarningsForAllMethods.clear();
    }

    /// This array contains info messages returned by the methods.
    private static final List<String> InfoMessagesForAllMethods = new ArrayList<>();

    /**
     * Adds an info message that is not yet present in the info collection, for display at the end.
     *
     * @param info An info message
     */
    public static void addInfoMessage(final String info) {
        if (!InfoMessagesForAllMethods.contains(info)) {
            InfoMessagesForAllMethods.add(info);
        }
    }

    /**
     * Collects the info messages received from Apple's server to display at the end
     *
     * @param returnValue        Map object received from Apple's server
     */
    public static void collectInfoMessages(final Map<String, Object> returnValue) {
        // Return immediately if the return value is invalid.
        if (returnValue == null) {
            return;
        }

        // Find and collect the info messages.
        final String key = System.getProperty("infoMessagesKey");
        final Object[] infoMessages = (Object[]) returnValue.get(key);
        if (infoMessages != null) {
            for (final Object infoMsg : infoMessages) {
                if (infoMsg instanceof String) {
                    final String infoMessage = (String) infoMsg;
                    if (!InfoMessagesForAllMethods.contains(infoMessage)) {
                        InfoMessagesForAllMethods.add(infoMessage);
                    }
                }
            }
        }
    }

    /**
     * Displays the info messages after the call to a web service method is done.
     */
    public static void displayInfoMessages() {
        // Return if there is nothing in the info message array
        if (InfoMessagesForAllMethods.isEmpty()) {
            return;
        }

        // Otherwise write each info message.
        Logger.info("The following info messages were received from Apple's web service ...");
        for (final String msg : InfoMessagesForAllMethods) {
            Logger.infoMessage(msg);
        }

        // Reset the InfoMessagesForAllMethods array
        InfoMessagesForAllMethods.clear();
    }

    /**
     * Display warning messages in the SOAP response.
     *
     * @param returnValue   SOAP response as a <code>Map</code> object
     * @param parentTag     The XMLTag to which the error messages should be added
     * @param xmlIndentTabs Number of indents for XML output
     */
    public static void displaySOAPWarningMessagesIfNeededInXML(final Map<String, Object> returnValue, final XMLUtil.XMLTag parentTag,
                                                               final int xmlIndentTabs) {
        // Return immediately if the return value is invalid.
        if (returnValue == null) {
            return;
        }

        // Find and print out each warning message.
        final String key = System.getProperty("warningsKey");
        final Object[] warnings = (Object[]) returnValue.get(key);
        // A missing warnings entry is treated as an empty list.
        final List<Object> warningsList = Optional.ofNullable(warnings).map(Arrays::asList).orElseGet(List::of);

        for (final Object warning : warningsList) {
            if (warning instanceof String) {
                final String warningMessage = (String) warning;

                // Create the XML tag for this warning
                final XMLUtil.XMLTag warningTag = XMLUtil.generateLogTag(xmlIndentTabs, Logger.LogLevel.Warn, warningMessage);

                // Add it as a child to the parent if necessary
                if (parentTag != null) {
                    // With no parent tag, the generated tag is discarded and nothing is output.
                    parentTag.addChildTag(warningTag);
                }
            }
        }
    }

    /**
     * Display info messages in the SOAP response.
     *
     * @param returnValue   SOAP response as a <code>Map</code> object
     * @param parentTag     The XMLTag to which the info messages should be added
     * @param xmlIndentTabs Number of indents for XML output
     */
    public static void displaySOAPInfoMessagesIfNeededInXML(final Map<String, Object> returnValue, final XMLUtil.XMLTag parentTag,
                                                            final int xmlIndentTabs) {
        // Return immediately if the return value is invalid.
        if (returnValue == null) {
            return;
        }

        // Find and print out each info message.
        final String key = System.getProperty("infoMessagesKey");
        final Object[] infoMessages = (Object[]) returnValue.get(key);

        final List<Object> infoMessagesList = Optional.ofNullable(infoMessages).map(Arrays::asList).orElse(List.of());

        for (final Object info : infoMessagesList) {
            if (info instanceof String infoMessage) {

                // Create the XML tag for this info message
                final XMLUtil.XMLTag infoTag = XMLUtil.generateLogTag(xmlIndentTabs, Logger.LogLevel.Info, infoMessage);

                // Add it as a child to the parent if necessary
                if (parentTag != null) {
                    parentTag.addChildTag(infoTag);
                }
            }

        }
    }

    /**
     * This method writes out 's' as XML or to the log, and to the summary file if one is configured.
     *
     * @param s String to write
     */
    public static void writeSummary(final String s) {
        if (s != null) {
            // Now write the object
            if (XMLUtil.shouldGenerateXML()) {
                XMLUtil.writeXML(s);
            }
            else {
                String trimmed = s;
                // Only one trailing newline is removed, because the logger adds its own line
                // break; the summary file still gets the unmodified string.
                if (trimmed.endsWith("\n")) {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                }
                Logger.essential(trimmed);
            }
            if (Application.shouldWriteSummaryToFile()) {
                if (Application.summaryFileWriter() != null) {
                    try {
                        Application.summaryFileWriter().write(s);
                    }
                    catch (final IOException e) {
                        Logger.error("Error writing to summary file", e);
                    }
                }
            }
        }
    }

    public static void logClientIfNeeded() {
        final Optional<String> optClient = SysProps.getString("transporter.client");
        final String clientVersion = SysProps.getString("transporter.client.version").map(v -> " " + v).orElse("");

        optClient.ifPresent(cv -> Logger.info("Client: " + cv + clientVersion));
    }

    /**
     * Check to see if the tool should run in TransferTest mode.
     *
     * @return If the tool should run in Transfer Test mode
     */
    public static boolean isTestTransferMode() {
        return SysProps.getString("m").map(mode -> "transferTest".equalsIgnoreCase(mode)).orElse(false);
    }

    @Nonnull
    private static String[] preProcessArgs(String[] argv) {
        // A null argument array is treated as empty, so the return value is never null.
        argv = Optional.ofNullable(argv).orElse(new String[]{});

        if(null != argumentPreProcessor) {
            // The optional pre-processor runs before transport merging and may replace the whole
            // array.
            argv = argumentPreProcessor.preProcessArguments(argv);
        }

        /// This loop is for combining transport types with ','

        for (int i = 0; i < argv.length; i++) {

            final String anArg = argv[i];

            if (anArg == null) {
                continue;
            }

            // After "-t", the value at i is kept, and each following argument that names a
            // chainable TransportType is appended to it with a comma. The consumed slots are set
            // to "". For example, "-t A B C" with B chainable and C not becomes "-t A,B C" if C is
            // another flag.
            if (anArg.equals("-t") && ++i < argv.length) {
                /// Now loop for successive args that are chainable transport types
                int transportIndex = i;
                try {
                    while (i < (argv.length - 1)) {
                        // valueOf throws IllegalArgumentException for any argument that is not a
                        // transport name, and NullPointerException for a null one. Only the first
                        // is caught, and it ends the chaining for this "-t".
                        if (TransportType.valueOf(argv[i + 1]).isChainable()) {
                            argv[transportIndex] += "," + argv[++i];
                            argv[i] = "";
                        }
                        else {
                            break;
                        }
                    }
                }
                catch (final IllegalArgumentException e) {
                    // Continue on to next argument...
                }
            }
        }
        return argv;
    }

    /**
     * @return A flag indicating whether the checksum of the local asset data should be performed or not.
     */
    public static boolean shouldPerformChecksum() {
        return shouldPerformChecksum;
    }

    /**
     * @return A flag indicating whether we should verify assets after replacing them in the package or not.
     */
    public static boolean shouldDoAssetReplacementVerification() {
        return shouldDoAssetReplacementVerification;
    }

    /**
     * Set the asset replacement verification in control by CL.
     *
     * @param doAssetReplacementVerification perform the assetReplacementVerification
     */
    public static void setShouldDoAssetReplacementVerification(final boolean doAssetReplacementVerification) {
        shouldDoAssetReplacementVerification = doAssetReplacementVerification;
    }

    public static void setShouldValidateChaptersXML(final boolean validateChaptersXML) {
        shouldValidateChaptersXML = validateChaptersXML;
    }

    /**
     * Print out error messages in the <code>nonPackageErrorInfo</code> array in xml format.
     */
    private static void showNonPackageBasedErrorSummaryXML() {
        // Each error is written as its own Error log tag at indent level 1, directly into the XML
        // stream.
        final List<String> errorArray = ErrorMessageCollector.sharedInstance().errorMessagesForNonPackages();
        if (!errorArray.isEmpty()) {
            for (final String error : errorArray) {
                final XMLUtil.XMLTag errorTag = XMLUtil.generateLogTag(1, Logger.LogLevel.Error, error);
                XMLUtil.writeXML(errorTag.marshall());
            }
        }
    }

    /**
     * Non package based error summary
     * All the errors from a non mounting thread will be present in this group
     */
    public static void showNonPackageBasedErrorSummary() {
        
        if (XMLUtil.shouldGenerateXML()) {

            showNonPackageBasedErrorSummaryXML();
            return;
        }

        Logger.essential(" ");
        Logger.essential(" ");
        Logger.essential(" ");

        Logger.essential("Error Summary");;
        Logger.essential(" ");
        final List<String> errorArray = ErrorMessageCollector.sharedInstance().nonPackageErrorInfo();
        if (errorArray != null) {
            for (final String error : errorArray) {
                Logger.essential("    " + error);
            }
        }
    }

    /**
     * This method checks the update check override key in the given return value.
     * If the flag is set, the local configuration home is marked for deletion on exit.
     *
     * @param returnValue Return value from an XML call
     */
    public static void checkUpdateOverride(final Map<String, Object> returnValue) {

        // Return immediately if the return value is invalid.
        if (returnValue == null) {
            return;
        }

        // Get the string value for this key word
        final String key = System.getProperty("overrideUpdateCheckKey");
        // The cast assumes the override value is a Boolean; anything else throws
        // ClassCastException. Absent or false does nothing.
        final Boolean overrideUpdateCheck = (Boolean) returnValue.get(key);

        if (overrideUpdateCheck != null && overrideUpdateCheck) {
            // Make sure the side effect file is deleted
            FileUtil.deleteLocalConfigHomeOnExit();
        }
    }

    // This method handles logging unnecessary error message and puts it in to the
    // error list which will be displayed at the end.
    /**
     * @deprecated Use {@link Logger#logUnnecessaryError(String)} instead.
     */
    @Deprecated
    public static void logUnnecessaryError(final String message) {
        Logger.logUnnecessaryError(message);
    }

    // This method handles logging unnecessary error in given exception formatted message and puts it in to the
    // error list which will be displayed at the end.
    /**
     * @deprecated Use {@link Logger#logUnnecessaryError(String, Throwable)} instead.
     */
    @Deprecated
    public static void logUnnecessaryError(final String message, final Throwable t) {
        Logger.logUnnecessaryError(message, t);
    }

    // This method handles logging unnecessary error in given exception formatted message and puts it in to the
    // error list which will be displayed at the end.
    /**
     * @deprecated Use {@link Logger#logExceptionWithUnnecessaryError(String,Throwable)} instead.
     */
    @Deprecated
    public static void logExceptionWithUnnecessaryError(final String message, final Throwable t) {
        Logger.logExceptionWithUnnecessaryError(message, t);
    }

    public static void setCommandLinePreProcessor(final ArgumentPreProcessor commandLinePreProcessor) {
        argumentPreProcessor = commandLinePreProcessor;
    }

    /**
     * Return the local instance of the {@link TransportHostTracker} we've acquired or attempt to find one if we haven't retrieved one yet.
     *
     * @return an <code>Optional</code> containing the <code>TransportHostTracker</code> object or an empty <code>Optional</code> if one was not found.
     */
    public static synchronized Optional<TransportHostTracker> getTransportHostTracker() {
        // A lookup that found nothing is retried on the next call, so the error can be logged more
        // than once until the service appears.
        if (null == optTransportHostTracker || optTransportHostTracker.isEmpty()) {
            optTransportHostTracker = Optional.ofNullable(TransportHostTracker.getInstance(bundleContext));
            if (optTransportHostTracker.isEmpty()) {
                Logger.error("Could not locate the TransportHostTracker service object.");
            }
        }

        return optTransportHostTracker;
    }

    public static CorrelationKey getCorrelationKey() {
        return correlationKey;
    }

    public static StatisticCollector getStatisticCollector() {
        return statisticCollector;
    }

    public static void setStatisticCollector(final StatisticCollector statisticCollector) {
        Application.statisticCollector = statisticCollector;
    }

    public static void setToolRegistry(final ToolRegistry toolRegistry) {
        Application.toolRegistry = toolRegistry;
    }

    public static void setTransporterServices(final TransporterServices transporterServices) {
        Application.transporterServices = transporterServices;
    }

    public static TransporterServices getTransporterServices() {
        return transporterServices;
    }

    public static void setDataCenterProvider(final DataCenterProvider dataCenterProvider) {
        Application.dataCenterProvider = dataCenterProvider;
    }

    public static DataCenterProvider getDataCenterProvider() {
        return dataCenterProvider;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static synchronized ScheduledExecutorService getScheduledExecutorService() {
        if (null == scheduledExecutorService) {
            // The executor is created lazily, on first use. After begin shuts it down, a later
            // call creates a new one.
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        return scheduledExecutorService;
    }

    private static synchronized void stopScheduledExecutorService() {
        if (null != scheduledExecutorService) {
            // shutdownNow interrupts running tasks and drops queued ones. The field is reset so a
            // later getScheduledExecutorService call creates a new executor.
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
    }
}
