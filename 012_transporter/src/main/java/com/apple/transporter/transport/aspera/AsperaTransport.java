/*
 * Uploads a package's files to one of several remote servers through the Aspera FaspManager
 * library. It tries hosts in shuffled order and, for each host, tries certificates from a supplier
 * until one authenticates. uploadPackage picks the hosts, and setupFaspMgr and tearDownFaspMgr
 * bracket each host attempt. uploadPackageWithHostAndPort chooses a certificate and builds a
 * TransferOrder, and uploadFiles starts the transfer and blocks on a future. The inner
 * FaspManagerListener completes that future when the session reaches a final state, and it also
 * feeds progress to the reporter and host tracker. A per-package log directory is kept in static
 * state and cleaned up by the upload success and failure notification handlers, and
 * performDiagnostic reuses the same upload path with a small temp file.
 */
package com.apple.transporter.transport.aspera;

import com.apple.transporter.core.api.DataCentersExhaustedException;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.CertificateSupplier;
import com.apple.transporter.core.transport.ServerConnectionException;
import com.apple.transporter.core.transport.TransportCharacteristics;
import com.apple.transporter.core.transport.TransportFailedException;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.TransportProperties;
import com.apple.transporter.core.transport.TransportReturnValue;
import com.apple.transporter.core.transport.TransportStalledException;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportWebService;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.transport.log.PackageProgressReporter;
import com.apple.transporter.core.transport.log.UploadProgressReporter;
import com.apple.transporter.core.transport.util.CoreTransportUtil;
import com.apple.transporter.core.transport.util.TcpTests;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.ProcUtil;
import com.apple.transporter.core.util.ProgressMonitor;
import com.apple.transporter.core.util.StringEncryptionUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.transport.api.AsperaSupportService;
import com.asperasoft.faspmanager.ControlException;
import com.asperasoft.faspmanager.Encryption;
import com.asperasoft.faspmanager.Environment;
import com.asperasoft.faspmanager.FaspManager;
import com.asperasoft.faspmanager.FaspManagerException;
import com.asperasoft.faspmanager.FileInfo;
import com.asperasoft.faspmanager.FileState;
import com.asperasoft.faspmanager.LocalLocation;
import com.asperasoft.faspmanager.Policy;
import com.asperasoft.faspmanager.RemoteLocation;
import com.asperasoft.faspmanager.Resume;
import com.asperasoft.faspmanager.SessionNotFoundException;
import com.asperasoft.faspmanager.SessionState;
import com.asperasoft.faspmanager.SessionStats;
import com.asperasoft.faspmanager.TransferEvent;
import com.asperasoft.faspmanager.TransferListener;
import com.asperasoft.faspmanager.TransferOrder;
import com.asperasoft.faspmanager.ValidationException;
import com.asperasoft.faspmanager.XferParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.Version;

/**
 * Several fields below are static, so every instance in the JVM shares the FaspManager reference,
 * the throttle, the log file path and the registry value. ProgressMonitor is given this instance
 * during each transfer, and the listener sends it heartbeats.
 */
public class AsperaTransport implements TransportInterface, TransportCharacteristics, ProgressMonitor.Monitorable {

    /**
     * 15 * 1000 = 15000 ms, the limit passed to ProcUtil.executeWithTimeout for the registry
     * delete command.
     */
    private static final int REGISTRY_DELETE_TIMEOUT_MS = 15 * 1000;
    /**
     * Fallback Aspera logging level, used when the configured level is blank or fails
     * TransportProperties validation.
     */
    private static final String defaultLoggingLevel = "DEFAULT";

    /**
     * Shared by all instances; it is assigned in setupFaspMgr and set back to null in
     * tearDownFaspMgr, so it is only non-null between those two calls.
     */
    private static FaspManager faspMgr;

    /**
     * Target rate in Kbps, read once by myTransferParams and then reused; because it is static,
     * the first value computed stays in force for the rest of the JVM run.
     */
    private static Integer throttle;

    /**
     * Target rate in Kbps used when the system property read in myTransferParams is absent or
     * cannot be parsed.
     */
    private final static int throttleDefault = 150000;
    /**
     * Used only in log messages; the two reg commands below address the same value by key path and
     * value name.
     */
    private static final String asperaLogDirRegistryKey = "HKLM\\SOFTWARE\\Aspera\\FASP\\LogDir";

    /**
     * The output of this command is scanned for registerToken, and the text after it is taken as
     * the current value.
     */
    private static final String queryAsperaLogDirRegistryKeyCommand =
            "reg query \"HKLM\\SOFTWARE\\Aspera\\FASP\" /v \"LogDir\"";

    /**
     * /f makes reg delete the value without asking for confirmation, so the command cannot block
     * waiting for input.
     */
    private static final String removeAsperaLogDirRegistryKeyCommand =
            "reg delete \"HKLM\\SOFTWARE\\Aspera\\FASP\" /v \"LogDir\" /f";

    /**
     * Type marker that reg query prints in front of a string value;
     * getCurrentAsperaLogDirRegistryValue parses from just after it.
     */
    private static final String registerToken = "REG_SZ";
    /**
     * File name appended to the per-package log directory that transportLogFileName builds.
     */
    private static final String asperaLogFileName = "aspera-scp-transfer.log";


    /**
     * Package name and log path saved by packageUploadFailed, so the next notification for the
     * same package can delete the older log directory.
     */
    private static String previousPkgName;
    private static String previousLogFile;

    private AsperaSupportService asperaSupportService;
    private boolean resumeFlag;
    private String newPackageName;
    private List<String> serverNames;
    private String folderPath;
    private int transportPort;
    private String transportArea;
    private String username;
    private String password;
    /**
     * Filled by setTransportPodToken. It is passed to RemoteLocation as the key passphrase, and
     * when no seed and key are set it is also the key material for decrypting certificates.
     */
    private String ppkPassphrase;
    /**
     * Used only together with decryptionSeed; both must be non-empty before seed + key is used as
     * the decryption key.
     */
    private String ppkDecryption;
    private String decryptionSeed;
    /**
     * When true, shouldLogFailCode treats the configured diagnostic error codes as success and
     * does not log them.
     */
    private boolean isLessStrictDiagnostic;
    /**
     * True only while performDiagnostic runs. It makes assignedToUpload return true and names the
     * reporter's package "diagnostic".
     */
    private boolean isDiagnostic;
    private String defaultAsperaLoggingLevel;

    private TransportablePackage itmsPackage;
    private String diagnosticPath;
    /**
     * Computed lazily by transportLogFileName and shared by all instances. An empty string means
     * creating the log location failed and stays cached; null means it has not been computed yet,
     * so the next call builds a new one.
     */
    private static String logFileName;
    /**
     * Cached output of the registry query. It is read again on later calls instead of re-running
     * reg query.
     */
    private static String oldAsperaLogDirValue;

    /**
     * Total of all uploadFiles durations for this instance; it stays null until the first transfer
     * ends.
     */
    private Long transferTimeInMilliseconds;
    private boolean isRetry;
    /**
     * Listener of the transfer in progress. removeListener sets it to null, and abort()
     * dereferences it.
     */
    private FaspManagerListener faspManagerListener;

    /**
     * Tri-state: null means the pod assignment has not yet answered; after a call that does not
     * throw, it holds the answer and later calls reuse it.
     */
    private Boolean podAssigned;
    private WebServiceInvoker.Invocation<Map<String, Object>> podAssignmentInvocation;

    /**
     * Set by assignedToUpload when the assignment call returns null or a SOAP error. uploadFiles
     * checks it after every transfer.
     */
    private boolean didAssignmentFail = false;
    private CertificateSupplier certificateSupplier;

    /**
     * Rebuilt in every uploadPackageWithHostAndPort call. The certificate filter and
     * setupAsperaTransferOrder both use it, so it must be set before an order is built.
     */
    private Function<String, String> certDecryptor;
    private Future<SessionStats> sessionFuture;
    /**
     * Enables extra event and lifecycle logging in the listener and in tearDownFaspMgr.
     */
    private boolean debugTransport = false;

    private TransportType transportType;
    private Version transportVersion;

    private TransportHostTracker hostTracker;
    private TransportPackageReporter reporter;

    /**
     * Registers both notification handlers for every package. Each handler ignores notifications
     * about other packages and unregisters this instance once a notification for its own package
     * arrives.
     */
    public AsperaTransport() {
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.addObserver(this,
                "packageUploadSucceeded",
                "PackageUploadSucceeded",
                null);
        defaultCenter.addObserver(this,
                "packageUploadFailed",
                "PackageUploadFailed",
                null);

        debugTransport = Boolean.getBoolean("debug.transport"); // default to false

    }

    public void setAsperaSupportService(AsperaSupportService asperaSupportService) {
        this.asperaSupportService = asperaSupportService;
    }

    /* package-local */
    void setTransportType(TransportType transportType, Version version) {
        this.transportType = transportType;
        this.transportVersion = version;
    }

    @Override
    public TransportType getTransportType() {
        return transportType;
    }

    @Override
    public Version getVersion() {
        return transportVersion;
    }

    @Override
    public void setTransportWebService(TransportWebService transportWebService) {

    }

    @Override
    public void setTransportArea(String value) {
        transportArea = value;
    }

    @Override
    public String transportArea() {
        return transportArea;
    }

    public void setTransportPort(int value) {
        transportPort = value;
    }

    @Override
    public int transportPort() {
        return transportPort;
    }

    @Override
    public void setResumeFlag(boolean value) {
        resumeFlag = value;
    }

    @Override
    public boolean resumeFlag() {
        return resumeFlag;
    }

    @Override
    public void setNewPackageName(String value) {
        newPackageName = value;
    }

    @Override
    public String newPackageName() {
        return newPackageName;
    }

    @Override
    public void setCpuToken(String value) { }

    @Override
    public void setServerNames(List<String> value) {
        serverNames = value;
    }

    @Override
    public List<String> serverNames() {
        return serverNames;
    }

    @Override
    public void setFolderPath(String value) {
        folderPath = value;
    }

    @Override
    public String folderPath() {
        return folderPath;
    }

    @Override
    public void setItmsPackage(TransportablePackage value) {
        itmsPackage = value;
    }

    @Override
    public TransportablePackage itmsPackage() {
        return itmsPackage;
    }

    @Override
    public void setUsername(String value) {
        username = value;
    }

    @Override
    public String username() {
        return username;
    }

    @Override
    public void setPassword(String value) {
        password = value;
    }

    @Override
    public String password() {
        return password;
    }

    @Override
    public void setCertificateSupplier(CertificateSupplier certificateSupplier) {
        this.certificateSupplier = certificateSupplier;
    }

    @Override
    public void setTransportPodToken(String value) {
        ppkPassphrase = value;
    }

    @Override
    public void setDecryptionKey(String key) {
        ppkDecryption = key;
    }

    @Override
    public void setSharedDecryptionSeed(String seed) {
        decryptionSeed = seed;
    }

    public void setLessStrictDiagnostic(boolean diagnostic) {
        isLessStrictDiagnostic = diagnostic;
    }

    public boolean isLessStrictDiagnostic() {
        return isLessStrictDiagnostic;
    }

    @Override
    public TransportHostTracker getTransportHostTracker() {
        return this.hostTracker;
    }

    @Override
    public void setTransportHostTracker(TransportHostTracker hostTracker) {
        this.hostTracker = hostTracker;
    }

    @Override
    public TransportPackageReporter getTransportPackageReporter() {
        return this.reporter;
    }

    @Override
    public void setTransportPackageReporter(TransportPackageReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Builds the path <tmpdir>/<package name without
     * extension>_<timestamp>_Aspera/aspera-scp-transfer.log once and caches it in the static
     * logFileName. Failures cache an empty string, which callers treat as "no log directory". The
     * timestamp concatenates the calendar fields without padding, and Calendar.MONTH is
     * zero-based.
     */
    public String transportLogFileName() {
        if (logFileName == null) {
            String tmpDirPropertyValue = System.getProperty("java.io.tmpdir");
            String tmpDir = null;
            try {
                tmpDir = CoreFileUtil.absolutePathForPath(tmpDirPropertyValue);
            } catch (IOException ioe) {
                Logger.error("An error occurred trying to get the absolute path for the "
                        + "'java.io.tmpdir' System property.", ioe);
            }

            // An empty result is cached here, so later calls return it without trying again until
            // a notification handler resets logFileName to null.
            if (tmpDir == null || tmpDir.isEmpty()) {
                Logger.error("Could not get 'java.io.tmpdir' from the System's "
                        + "properties.  Cannot create the aspera log file.");
                logFileName = "";

                return logFileName;
            }

            Calendar now = Calendar.getInstance();

            // The package name is preferred over newPackageName, and its extension is stripped:
            // for example "Foo.itmsp" becomes "Foo", then "Foo_" plus the timestamp digits plus
            // "_Aspera".
            String parentDirName = NSPathUtilities.stringByDeletingPathExtension(
                    (itmsPackage() != null) ? itmsPackage().packageName() : newPackageName());
            parentDirName += "_";
            parentDirName += ""
                    + now.get(Calendar.YEAR)
                    + now.get(Calendar.MONTH)
                    + now.get(Calendar.DAY_OF_MONTH)
                    + now.get(Calendar.HOUR_OF_DAY)
                    + now.get(Calendar.MINUTE)
                    + now.get(Calendar.SECOND);
            parentDirName += "_Aspera";

            // create the log file's directory
            String fullDirPath = NSPathUtilities.stringByAppendingPathComponent(tmpDir,
                    parentDirName);
            File fullDirFile = new File(fullDirPath);
            // An existing directory is reused as is; only a failed mkdirs aborts.
            if (!fullDirFile.exists()) {
                boolean didMakeDir = fullDirFile.mkdirs();
                if (!didMakeDir) {
                    Logger.error("Could not create the directory '" + fullDirPath + "'.  "
                            + "Cannot create the aspera log file.");
                    logFileName = "";

                    return logFileName;
                }
            }

            // The registry step runs only on Windows, and only when the disableRegistryCheck
            // property does not turn it off.
            if (!TransportProperties.Aspera.disableRegistryCheck()) {
                if (OperatingSystemUtil.isOSWindows()) {
                    // Caches the current value into oldAsperaLogDirValue before it is deleted; the
                    // return value is not used here.
                    getCurrentAsperaLogDirRegistryValue();

                    Logger.info("Removing the Registry Key " + asperaLogDirRegistryKey
                            + ", if it exists.");
                    // The lambda returns TRUE once Runtime.exec has started the reg process; the
                    // command's exit status is not read.
                    Boolean wasDeleted = ProcUtil.executeWithTimeout(() -> {
                        try {
                            Runtime.getRuntime().exec(removeAsperaLogDirRegistryKeyCommand);
                        } catch (Throwable t) {
                            Logger.error("Could not remove the Registry Key "
                                    + asperaLogDirRegistryKey, t);
                            return Boolean.FALSE;
                        }

                        return Boolean.TRUE;
                    }, REGISTRY_DELETE_TIMEOUT_MS);
                    // A null or FALSE result disables the log file by caching an empty name.
                    if (wasDeleted == null || !wasDeleted.booleanValue()) {
                        logFileName = "";

                        return logFileName;
                    }
                }
            }

            logFileName = NSPathUtilities.stringByAppendingPathComponent(fullDirPath,
                    AsperaTransport.asperaLogFileName);
            try {
                logFileName = CoreFileUtil.absolutePathForPath(logFileName);
            } catch (IOException ioe) {
                Logger.error("Could not get the full Aspera log file path.  "
                                + "No Aspera log file will be created.",  ioe);
                // Null here, unlike an empty string, lets the next call recompute the path, which
                // creates a new timestamped directory.
                logFileName = null;
            }
        }

        return logFileName;
    }

    public Long transferTimeInMilliseconds() {
        return transferTimeInMilliseconds;
    }

    /**
     * Adds to the running total, starting from the first duration when the total is still null.
     */
    private void addDurationToTransferTime(Duration duration) {
        if (transferTimeInMilliseconds == null) {
            transferTimeInMilliseconds = duration.toMillis();
        } else {
            transferTimeInMilliseconds += duration.toMillis();
        }
    }

    public boolean isRetry() {
        return isRetry;
    }
    public void setIsRetry(boolean value) {
        isRetry = value;
    }

    /**
     * Tests TCP reachability of every listed host on transportPort and records each host, attempt
     * and failure in the host tracker. It removes failed hosts from the caller's list and returns
     * how many failed. Example: for [a, b, c] with b unreachable, the list becomes [a, c] and the
     * result is 1. hostTracker must be set beforehand.
     */
    private int testServerConnections(List<String> serversToTest) {
        int failurureCount = 0;
        List<TcpTests.TcpTestResult> testResults =
                TcpTests.testConnectionToHosts(serversToTest, transportPort());
        for (TcpTests.TcpTestResult testResult : testResults) {
            hostTracker.addHost(testResult.host, transportType, Optional.of(testResult.port));
            hostTracker.addConnectionAttempt(testResult.host);
            if (testResult.failed()) {
                hostTracker.addException(testResult.host, testResult.ex, 0L, false);
                failurureCount++;
                Logger.warn("Could not connect to Aspera server: '" + testResult.host + "' "
                        + "port: " + transportPort() + ". Please check your firewall settings."
                        + " Error message: " + testResult.ex.getMessage());

                // Removal is by host string on the list passed in, so the caller sees the filtered
                // list.
                serversToTest.remove(testResult.host);
            }
        }

        return failurureCount;
    }

    /**
     * Returns failure at once if the username, package, new package name or folder path is
     * missing. It returns success without uploading when the package reports no files to upload.
     * Otherwise it walks the reachable hosts in random order until one upload succeeds or a rule
     * below stops the loop.
     */
    public TransportReturnValue uploadPackage(boolean wilRetry) throws ServerConnectionException {
        if (StringUtil.stringIsNullOrEmpty(username())
                || itmsPackage() == null
                || StringUtil.stringIsNullOrEmpty(newPackageName())
                || StringUtil.stringIsNullOrEmpty(folderPath())) {

            return CoreTransportUtil.transportReturnValue(false, false, this);
        }

        List<File> filesToUpload = null;
        try {
            // A fresh empty map is passed on each call. Exceptions here are only logged, and the
            // method carries on past this block.
            filesToUpload = itmsPackage().filesToBeUploaded(new HashMap<>(), this);
            if (filesToUpload == null || filesToUpload.isEmpty()) {
                Logger.info("No files need to be uploaded in the package: "
                        + itmsPackage().packageName());
                return CoreTransportUtil.transportReturnValue(true, false, this);
            }
        } catch (Throwable t) {
            Logger.error("An error occurred while getting the files to upload.", t);
        }

        Logger.info("Starting to upload the package's files (" + itmsPackage.packageName()
                + ") ...");

        TransportUtil.postPreparingToUploadFilesNotification(filesToUpload, itmsPackage(),
                resumeFlag(), isRetry());

        Map<String, Map<String, Object>> alreadyUploadedFilesInfo = new HashMap<>();

        boolean wasSuccessful = false;
        try {
            // Works on a copy so serverNames() is not changed. Hosts that failed earlier
            // diagnostics are dropped first, then those that fail the TCP test.
            List<String> serverNames = new ArrayList<>(serverNames());
            serverNames.removeAll(TransportUtil.failedDiagnosticHostsForTransport(TransportType.Aspera));
            testServerConnections(serverNames);

            Collections.shuffle(serverNames);

            boolean tryAnotherHost = true;
            // Each iteration consumes one host and gets a new FaspManager. Success ends the loop.
            // A failed session that moved bytes also ends it, so a partly uploaded package is not
            // sent to a second server. Only a failure with zero bytes moves on: for hosts [a, b],
            // if a fails with 0 bytes then b is tried, and if a fails after 5000 bytes b is not
            // tried.
            while (tryAnotherHost && !serverNames.isEmpty()) {
                // If the manager cannot be set up, the whole upload fails; the outer finally still
                // tears down.
                if (!setupFaspMgr()) {
                    return CoreTransportUtil.transportReturnValue(false, false, this);
                }

                String aHostname = serverNames.remove(0);

                Logger.debug("Using Aspera server '" + aHostname + "' for the upload.");

                try {
                    Pair<Boolean, Optional<SessionStats>> result =
                            uploadPackageWithHostAndPort(aHostname, transportPort(), filesToUpload);
                    wasSuccessful = result.left;
                    if (wasSuccessful) {
                        // Built from local file sizes and the current time, not from a server
                        // response.
                        alreadyUploadedFilesInfo =
                                gatherAlreadyUploadedFilesInfo(filesToUpload);

                        TransportUtil.postFinishedUploadOfFilesNotification(
                                alreadyUploadedFilesInfo, itmsPackage);

                        tryAnotherHost = false;
                    } else {
                        // The last host has been used, so nothing remains to try.
                        if (serverNames.isEmpty()) {
                            tryAnotherHost = false;
                        } else if (result.right.isPresent()) {
                            SessionStats stats = result.right.get();
                            if (stats.getTotalTransferredBytes() == 0) {
                                Logger.debug("The upload to Aspera server: '" + stats.getHost()
                                        + "' was unsuccessful.  Another Aspera server will be tried.");
                                tryAnotherHost = true;
                            } else {
                                tryAnotherHost = false;
                            }
                        } else if (UploadProgressReporter.totalLastLoggedBytesTransferedForAllFiles() != null
                                && UploadProgressReporter.totalLastLoggedBytesTransferedForAllFiles() != 0) {
                            tryAnotherHost = false;
                        } else {
                            Logger.debug("The upload to Aspera server: '" + aHostname
                                    + "' was unsuccessful.  Another Aspera server will be tried.");
                            tryAnotherHost = true;
                        }
                    }

                } finally {
                    // Runs after every host attempt, so the next iteration's setupFaspMgr obtains
                    // a fresh manager.
                    tearDownFaspMgr();
                }
            }

        } catch (RuntimeException re) {
            wasSuccessful = false;
            Logger.error("An error occurred while uploading the package to Apple's remote server.",
                    re);
        } finally {
            // Also runs when setup fails or a RuntimeException escapes the loop.
            tearDownFaspMgr();
        }

        if (wasSuccessful) {
            Logger.info("The package's files (" + itmsPackage.packageName()
                    + ") uploaded successfully.");
        } else {
            Logger.logUnnecessaryError("An error occurred while uploading the package "
                    + itmsPackage.packageName() + ".");
        }

        // assignedToUpload may make the pod-assignment web service call here if it has not yet
        // answered.
        return CoreTransportUtil.transportReturnValue(wasSuccessful, assignedToUpload(), this);
    }

    /**
     * Uploads the files to the given host.
     * @return whether the upload succeeded, along with the final session if there was one
     */
    private Pair<Boolean, Optional<SessionStats>> uploadPackageWithHostAndPort(
            String hostname, int portNum, List<File> filesToUpload) {
        // A blank or null host fails at once, with no session.
        if (hostname == null || hostname.trim().isEmpty()) {
            return Pair.of(false, Optional.empty());
        }

        // A reporter left over from an earlier attempt is stopped and replaced, so progress for
        // this host starts from zero.
        if (reporter.isStarted()) {
            if (!reporter.isStopped()) {
                reporter.stop();
            }
            setTransportPackageReporter(new PackageProgressReporter());
        }
        if (isDiagnostic) {
            reporter.startPackage("diagnostic", filesToUpload);
        } else {
            reporter.startPackage(newPackageName(), filesToUpload);
        }

        // Resets the supplier so certificate selection for this host starts over.
        certificateSupplier.reset();

        // Decrypts a certificate with seed + decryption key when both are set; otherwise it uses
        // the passphrase followed by the port number as text, for example "abc" and port 1234 give
        // the key "abc1234". It returns an empty string when neither case applies or decryption
        // throws.
        certDecryptor = (String cert) -> {
            String certificateContents = "";
            try {
                if (decryptionSeed != null && !decryptionSeed.isEmpty()
                        && ppkDecryption != null && !ppkDecryption.isEmpty()) {
                    certificateContents = StringEncryptionUtil.desedeDecrypt(
                            decryptionSeed + ppkDecryption, cert);
                } else if (cert != null && ppkPassphrase != null) {
                    certificateContents = StringEncryptionUtil.desedeDecrypt(
                            ppkPassphrase + transportPort(), cert);
                }
            } catch (StringEncryptionUtil.EncryptionException e) {
                Logger.error("An error occurred setting the Aspera certificate.");
            }
            return certificateContents;
        };
        // The filter rejects blank certificates and those whose decrypted text starts with the
        // literal prefix checked below; only the others are offered by the supplier.
        certificateSupplier.setCertificateFilter((String cert) -> {
            if (StringUtil.stringIsNullOrEmpty(cert)) {
                return false;
            }

            String decryptedCert = certDecryptor.apply(cert);
            return !decryptedCert.startsWith("PuTTY-User-Key");
        });

        boolean wasSuccessful = false;
        SessionStats transferSession = null;

        boolean printAuthenticationError = false;

        try {
            // On the first pass it asks for the host's own certificate and falls back to the next
            // one if there is none; retries always take the next certificate. Running out of
            // certificates ends the attempt as a failure.
            boolean tryHostFirst = true;
            boolean retry = true;
            // The loop repeats only when a session fails with error code 19, moving to the next
            // certificate each time.
            while (retry) {
                retry = false; // do not retry unless authentication fails with a specific error
                wasSuccessful = false;
                try {
                    TransferOrder order;
                    try {
                        // get a suitable certificate
                        String ppkCertificate;
                        if (tryHostFirst) {
                            try {
                                ppkCertificate = certificateSupplier.getCertificateForHost(hostname);
                                tryHostFirst = false;
                            } catch (CertificateSupplier.CertificateNotFoundException cnfe) {
                                try {
                                    ppkCertificate = certificateSupplier.getNextCertificate();
                                    tryHostFirst = false;
                                } catch (CertificateSupplier.CertificateSupplyExhaustedException csxe) {
                                    tryHostFirst = false;
                                    return Pair.of(false, Optional.ofNullable(transferSession));
                                }
                            }
                        } else {
                            try {
                                ppkCertificate = certificateSupplier.getNextCertificate();
                            } catch (CertificateSupplier.CertificateSupplyExhaustedException csxe) {
                                return Pair.of(false, Optional.ofNullable(transferSession));
                            }
                        }

                        order = setupAsperaTransferOrder(filesToUpload, hostname, ppkCertificate);

                    } catch (CertificateSupplier.CertificateSupplyExhaustedException csx) {
                        Logger.logUnnecessaryError("An error occurred while creating the Aspera job.");
                        return Pair.of(wasSuccessful, Optional.ofNullable(transferSession));
                    } catch (Throwable t) {
                        Logger.error("An error occurred while uploading the package to "
                                + "Apple's remote server.", t);

                        Logger.logUnnecessaryError("An error occurred while creating the Aspera job.");
                        return Pair.of(wasSuccessful, Optional.ofNullable(transferSession));
                    }

                    // Registers this instance with ProgressMonitor before the blocking transfer;
                    // the finally block below always unregisters it.
                    ProgressMonitor.monitor(this);

                    transferSession = uploadFiles(order);

                    if (null != transferSession) {
                        SessionState state = transferSession.getState();

                        final int errorCode = transferSession.getErrorCode();
                        printAuthenticationError = false;
                        // A FAILED session with code 19 triggers another pass with a new
                        // certificate and marks the authentication message for the finally block.
                        if (SessionState.FAILED == state && 19 == errorCode) {
                            retry = true;
                            wasSuccessful = false;
                            printAuthenticationError = true;
                        } else {
                            // A non-FINISHED session still counts as success when
                            // shouldLogFailCode returns false. For example, during a less strict
                            // diagnostic with the default codes, a failure with code 6 counts as a
                            // pass.
                            wasSuccessful = (SessionState.FINISHED == state || !shouldLogFailCode(errorCode));
                        }

                        // The final session stats replace whatever metrics the reporter gathered
                        // from events.
                        reporter.overrideTransferMetrics(new AsperaTransferMetrics(transferSession));

                    } else {
                        wasSuccessful = false; // might not be necessary
                    }

                    // Detaches the listener after each attempt; removeListener also sets
                    // faspManagerListener to null.
                    if (null != faspMgr) {
                        removeListener();
                    }

                } catch (FaspManagerException fme) {
                    // Exceptions leave retry false, so any of these catches ends the loop with a
                    // failure.
                    Logger.error("An Aspera error occurred while uploading the package to Apple's "
                            + "remote server.", fme);
                    wasSuccessful = false;
                } catch (RuntimeException re) {
                    Logger.error("An error occurred while uploading the package to Apple's remote "
                            + "server.", re);
                    wasSuccessful = false;
                } catch (Throwable t) {
                    // TransportFailedException is logged through logUnnecessaryError, while any
                    // other throwable is logged as an error.
                    if (t instanceof TransportFailedException) {
                        Logger.logUnnecessaryError("An error occurred while uploading the package "
                                + "to Apple's remote server.", t);
                    } else {
                        Logger.error("An error occurred while uploading the package to Apple's "
                                + "remote server.", t);
                    }
                    wasSuccessful = false;
                }
            }
        } finally {
            // The authentication message is printed only when the last pass ended with code 19 and
            // nothing succeeded.
            if (!wasSuccessful && printAuthenticationError) {
                Logger.error("An authentication error occurred while uploading the package " +
                        "to Apple's remote server.");
            }

            // Runs on every exit, including the early returns above, so the reporter is always
            // stopped.
            if (!reporter.isStopped()) {
                reporter.stop();
            }

            ProgressMonitor.stopMonitoring(this);

        }

        return Pair.of(wasSuccessful, Optional.ofNullable(transferSession));
    }

    /**
     * Sets the ascp path globally before FaspManager.getSingleton is called in setupFaspMgr.
     */
    private void setupAsperaEnvironment() {
        Environment.setFasp2ScpPath(asperaSupportService.getAscpPath());
    }

    /**
     * Needs certDecryptor to be set already. It adds the sanitized local paths and decrypts the
     * passphrase and certificate. It then points the remote location at an identity file made from
     * the certificate and a directory from folderPath plus newPackageName.
     */
    private TransferOrder setupAsperaTransferOrder(
            List<File> filesToUpload, String hostname, String ppkCertificate)
            throws StringEncryptionUtil.EncryptionException {
        LocalLocation localSourceFiles = new LocalLocation();
        try {
            for (File aFile : filesToUpload) {
                String path = sanitizeFilePathForAspera(aFile.getPath());
                localSourceFiles.addPath(path);
            }
        } catch (ValidationException vx) {
            Logger.error("An error occurred adding local source files to the Aspera Transfer Order.",
                    vx);
            // Invalid local paths abort order creation; the caller's catch of Throwable logs the
            // error and returns failure.
            throw new RuntimeException(vx);
        }

        String verifiedUsername = sanitizeUserNameForAspera(username());

        // The passphrase is decrypted with seed + key only when both are non-empty; otherwise
        // ppkPassphrase is used as stored.
        String passphrase = ppkPassphrase;
        if (decryptionSeed != null && !(decryptionSeed.length() == 0)
                && ppkDecryption != null && !(ppkDecryption.length() == 0)) {
            passphrase = StringEncryptionUtil.desedeDecrypt(decryptionSeed + ppkDecryption,
                    ppkPassphrase);
        }

        String certificateContents =  certDecryptor.apply(ppkCertificate);

        String identityFilePath = TransportUtil.identityPPKFilePathForEmbeddedFile(
                certificateContents);

        String verifiedIdentityFilePath = sanitizeFilePathForAspera(identityFilePath);
        // On Windows the identity file path is wrapped in double quotes after sanitizing.
        if (OperatingSystemUtil.isOSWindows()) {
            verifiedIdentityFilePath = "\"" + verifiedIdentityFilePath + "\"";
        }

        RemoteLocation remoteDestination =
                new RemoteLocation(hostname, verifiedUsername, verifiedIdentityFilePath, passphrase);
        try {
            String remoteDir = CoreTransportUtil.remoteFilePath(folderPath(), newPackageName(),
                    TransportType.Aspera);
            String verifiedRemoteDir = sanitizeFilePathForAspera(remoteDir);
            remoteDestination.addPath(verifiedRemoteDir);
        } catch (ValidationException vx) {
            Logger.error("An error occurred adding remote destination to the Aspera Transfer Order.",
                    vx);
        }

        // The same port is used for both TCP and UDP, as set in myTransferParams.
        return new TransferOrder(localSourceFiles, remoteDestination, myTransferParams(transportPort()));
    }

    @Override
    public TransportReturnValue uploadFile(String fullPath, TransportWebService service)
            throws ServerConnectionException {
        // Single-file uploads are not supported by this transport.
        throw new UnsupportedOperationException();
    }

    /**
     * Starts the transfer and blocks until the listener's future finishes. It maps a cancelled
     * future or a CANCELLED session to TransportStalledException and other failures to
     * FaspManagerException or TransportFailedException. It returns null only for a null order.
     */
    private SessionStats uploadFiles(TransferOrder order) throws FaspManagerException,
            TransportStalledException, TransportFailedException {
        if (null == order) {
            return null;
        }

        final String host = order.getServer().getHost();
        final FaspManagerListener listener = new FaspManagerListener(host);

        Instant start = Instant.now();

        // The returned id is stored on the listener so abortTransfer can terminate this transfer.
        final String xferSessionId = faspMgr.startTransfer(order, listener);
        listener.setTransferId(xferSessionId);

        // Stored on the instance so abort() and removeListener can reach the current transfer.
        faspManagerListener = listener;

        sessionFuture = faspManagerListener.getFinalSession();
        SessionStats sessionForJob = null;

        try {
            // Interrupts are swallowed and get() is called again, so this thread waits until the
            // future completes, fails or is cancelled.
            while (true) {
                try {
                    sessionForJob = sessionFuture.get();
                    break;
                } catch (InterruptedException e) {
                    // if we got interrupted, try again
                }
            }
        } catch (CancellationException cx) {
            // Cancellation happens in abortTransfer when the manager no longer knows the session.
            throw new TransportStalledException();
        } catch (ExecutionException e) {

            // A FaspManagerException cause is rethrown unchanged; any other cause becomes a
            // TransportFailedException carrying its message.
            Throwable th = e.getCause();
            if (th instanceof FaspManagerException) {
                throw (FaspManagerException) th;
            }

            throw new TransportFailedException(th.getMessage());
        }

        // The elapsed time is added even when the session is null.
        Duration duration = Duration.between(start, Instant.now());
        addDurationToTransferTime(duration);

        if (sessionForJob != null) {
            final long totalBytesWritten = sessionForJob.getTotalTransferredBytes();
            TransportUtil.postTotalBytesWrittenToServerNotification(totalBytesWritten);

            SessionState sessionState = sessionForJob.getState();

            Logger.extreme("The session's final state is "+ sessionState.name()
                    + ". " + faspManagerListener.getSessionIdAndHost());

            if (SessionState.CANCELLED == sessionState) {
                throw new TransportStalledException();
            } else if (SessionState.FINISHED == sessionState) {
                Logger.info("Number of files transferred: " + sessionForJob.getFilesComplete()
                        + " .  Names of files transferred:");

                Collection<FileInfo> completedFileInfos = faspManagerListener.getFileInfoList();
                for (FileInfo aFileInfo : completedFileInfos) {
                    Logger.info("    " + aFileInfo.getName() + " - "
                            + aFileInfo.getState().name());
                }

                if (sessionForJob.getFilesComplete() == 0) {
                    Logger.error("No files were uploaded so this SUCCESSFUL status will be "
                            + "considered a failure.");
                }
            } else {
                // For any other final state, every session the manager lists is cancelled,
                // ignoring errors. If at least one cancel call succeeded, the thread waits one
                // second before detaching the listener.
                boolean needsSleep = false;
                List<String> sessionIdentifiers = faspMgr.getSessionIDList();
                for (String id : sessionIdentifiers) {
                    try {
                        faspMgr.cancelTransfer(id);
                        needsSleep = true;
                    } catch (Exception e) {
                    }
                }

                if (needsSleep) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                removeListener();
            }
        }

        // A failed pod assignment turns any outcome into TransportFailedException. The listener
        // can trigger that assignment through assignedToUpload during progress events.
        if (didAssignmentFail()) {
            Logger.error("The iTunes Store is experiencing an internal server error. See "
                    + "https://www.apple.com/support/systemstatus/ for information about major "
                    + "outages.");
            throw new TransportFailedException();
        }

        return sessionForJob;
    }

    /**
     * Requires a transfer started by uploadFiles; faspManagerListener is null before that and
     * after removeListener.
     */
    public void abort() {
        faspManagerListener.abortTransfer(faspMgr);
    }

    /**
     * Builds the transfer parameters. The target rate is taken once from the system property named
     * "k" (for example -Dk=50000 gives 50000 Kbps), or 150000 when the property is missing or not
     * an integer. The minimum rate is 20 Kbps, AES128 is used unless transport encryption is
     * disabled, and paths are created on the server.
     */
    private XferParams myTransferParams(int port) {
        if (throttle == null) {
            String throttleString = System.getProperty("k");
            if (throttleString != null && !throttleString.isEmpty()) {
                try {
                    throttle = Integer.valueOf(throttleString);
                } catch (Throwable t) {
                    throttle = null;
                    Logger.error("The throttle value could not be converted to an "
                            + "integer value.  Using the default throttle "
                            + "value.", t);
                }
            }

            if (throttle == null) {
                throttle = Integer.valueOf(throttleDefault);
            }
        }

        XferParams p = new XferParams();
        p.tcpPort = port;
        p.udpPort = port;
        p.targetRateKbps = throttle.intValue();
        p.minimumRateKbps = 20;
        p.encryption = TransportProperties.disableTransportEncryption()
                ? Encryption.NONE : Encryption.AES128;
        p.policy = Policy.FAIR;
        p.resumeCheck = Resume.SPARSE_CHECKSUM;
        p.createPath = true;

        // transportLogFileName may build the log directory on this first call; an empty or null
        // name leaves localLogDir unset.
        if (transportLogFileName() != null && !transportLogFileName().isEmpty()) {
            String logFileDir = NSPathUtilities.stringByDeletingLastPathComponent(
                    transportLogFileName());
            try {
                p.localLogDir = sanitizeFilePathForAspera(logFileDir);
            } catch (Exception e) {
                Logger.error("An error occurred during the process of setting the localLogDir in "
                        + "the transfer parameters.  Cannot create an Aspera log file.", e);
            }
        }

        p.faspVersion = com.asperasoft.faspmanager.Version.FASP2;

        return p;
    }

    /**
     * Maps each file name to its local size and one shared timestamp. Entries are keyed by name
     * only, so two files named "a.txt" in different folders produce a single entry, the later one
     * in the list.
     */
    private Map<String, Map<String, Object>> gatherAlreadyUploadedFilesInfo(
            List<File> filesToUpload) {
        Map<String, Map<String, Object>> returnDict = new HashMap<>();
        if (filesToUpload == null || filesToUpload.isEmpty()) {
            return returnDict;
        }

        final Date now = new Date();
        // One timestamp is taken before the loop, so every entry gets the same modification time.
        final Long remoteLastModified = now.getTime();

        for (File aFile : filesToUpload) {
            String remoteFileName = aFile.getName();

            Map<String, Object> sizeAndDateDict = new HashMap<>();

            Long remoteSize = aFile.length();
            sizeAndDateDict.put("RemoteFileSize", remoteSize);

            sizeAndDateDict.put("RemoteFileLastModified", remoteLastModified);

            returnDict.put(remoteFileName, sizeAndDateDict);
        }

        return returnDict;
    }

    /**
     * Backslashes are turned into slashes only when the system property aspera.replaceBackslashes
     * is true. Example outside Windows: "/x/y:z" becomes ":/x/y:z".
     */
    private static String sanitizeFilePathForAspera(String aFilePath) {
        String tempFilePath;
        if (Boolean.getBoolean("aspera.replaceBackslashes")) {
            tempFilePath = replaceBackSlashesIfNeeded(aFilePath);
        } else {
            tempFilePath = aFilePath;
        }

        // outside Windows, a path containing a colon gets a leading ':'
        if (tempFilePath.indexOf(':') != -1 && !OperatingSystemUtil.isOSWindows()) {
            return ":" + tempFilePath;
        } else {
            return tempFilePath;
        }
    }

    /**
     * Returns the user name unchanged.
     */
    private static String sanitizeUserNameForAspera(String aUserName) {
        return aUserName;
    }

    private static String replaceBackSlashesIfNeeded(String aFilePath) {
        if (aFilePath == null || aFilePath.isEmpty() || (aFilePath.indexOf("\\") == -1)) {
            return aFilePath;
        } else {
            // The regex matches one literal backslash, so "a\\b\\c" becomes "a/b/c". String.split
            // drops trailing empty parts, so a trailing backslash disappears: "a\\" becomes "a".
            String[] filePathParts = aFilePath.split("\\\\");

            return StringUtils.join(filePathParts, "/");
        }
    }

    /**
     * Deletes the whole log directory unless the system property deleteFastTransportLog is
     * "false", in any case. When deletion is skipped it logs where the file is and returns true.
     */
    private boolean removeLogFile() {
        boolean shouldDeleteTransportLogFile = true;

        String deleteTransportLogString = System.getProperty("deleteFastTransportLog");
        if(deleteTransportLogString != null && deleteTransportLogString.equalsIgnoreCase("false")){
            shouldDeleteTransportLogFile = false;
        }

        if (shouldDeleteTransportLogFile == false) {
            Logger.info("The Aspera log file for this upload is located at "
                    + AsperaTransport.logFileName);
            return true;
        }

        // If logFileName is null at this point, this call builds a new path and directory before
        // deleting it.
        if (transportLogFileName() != null && !transportLogFileName().isEmpty()) {
            String logFileName = transportLogFileName();
            return removeLogFile(logFileName);
        } else {
            return true;
        }
    }

    /**
     * Deletes every entry in the log file's parent directory and then the directory itself. The
     * first file that cannot be deleted stops the loop and makes the result false. A directory
     * that cannot be listed, because it is missing or is a file, counts as success.
     */
    private static boolean removeLogFile(String logFileName) {
        boolean wasSuccessful = true;

        String logDirString = NSPathUtilities.stringByDeletingLastPathComponent(logFileName);
        File logDir = new File(logDirString);
        File[] filesInLogDir = logDir.listFiles();
        if (null == filesInLogDir) {
            // we will consider it successful if the dir does not exist
            if (!logDir.exists()) {
                Logger.warn("The directory " + logDir.getName() + " does not exist.");
            } else if (logDir.isFile()) {
                Logger.warn("The file " + logDir.getName() + " is not a directory as was expected.");
            }
            return true;
        }

        // delete the logs files in the dir
        for (File aFile : filesInLogDir) {
            if (!CoreFileUtil.deleteFile(aFile, true)) {
                wasSuccessful = false;
                Logger.error("The file " + aFile.getName() + " could not be deleted.");
                break;
            }
        }
        if (wasSuccessful == false) {
            return false;
        }

        // delete the dir
        wasSuccessful = CoreFileUtil.deleteFile(logDir, true);
        if (wasSuccessful == false) {
            Logger.error("The directory " + logDir.getName() + " could not be deleted.");
        }

        return wasSuccessful;
    }

    /**
     * Runs only on Windows and returns the cached value when it is non-empty. Otherwise it reads
     * reg query's standard output one character at a time until end of stream and keeps the
     * trimmed text after REG_SZ. Example: a line "LogDir REG_SZ D:\\logs" yields "D:\\logs".
     */
    private String getCurrentAsperaLogDirRegistryValue() {
        if (!OperatingSystemUtil.isOSWindows()) {
            return null;
        }

        if (oldAsperaLogDirValue != null && !oldAsperaLogDirValue.isEmpty()) {
            return oldAsperaLogDirValue;
        }

        try {
            Logger.info("Getting the current Registry Key value for " + asperaLogDirRegistryKey);
            final Process process = Runtime.getRuntime().exec(queryAsperaLogDirRegistryKeyCommand);
            final InputStream inputStream = process.getInputStream();
            final StringBuilder aBuffer = new StringBuilder();
            int c;

            try {
                while ((c = inputStream.read()) != -1) {
                    aBuffer.append((char) c);
                }
            } catch (IOException e) {
                Logger.error("An error occurred while getting the current value of the Registry "
                                + "Key " + asperaLogDirRegistryKey,  e);

                oldAsperaLogDirValue = null;

                return null;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    Logger.error("An error occurred while getting the current value of the Registry "
                                    + "Key " + asperaLogDirRegistryKey,  ioe);

                    // no other action to take
                }
            }

            int index = aBuffer.toString().indexOf(registerToken);

            // With no REG_SZ in the output the value is treated as absent, and null is cached.
            if (index == -1) {
                oldAsperaLogDirValue = null;

                return null;
            }

            oldAsperaLogDirValue =
                    aBuffer.substring(index + registerToken.length()).trim();

            Logger.debug("The current Registry Key value for " + asperaLogDirRegistryKey
                    + " is " + oldAsperaLogDirValue);

        } catch (Throwable t) {
            Logger.error("An error occurred while getting the current value of the Registry "
                            + "Key " + asperaLogDirRegistryKey,  t);

            oldAsperaLogDirValue = null;
        }

        return oldAsperaLogDirValue;
    }

    /**
     * Only logs on Windows when an old value was cached; the registry itself is left unchanged.
     */
    private void setAsperaLogDirRegistryValueBackToOldValue() {
        if (!OperatingSystemUtil.isOSWindows()) {
            return;
        }

        if (oldAsperaLogDirValue == null || oldAsperaLogDirValue.isEmpty()) {
            return;
        }

        if (OperatingSystemUtil.isOSWindows()) {
            Logger.info("NOT setting the Registry Key " + asperaLogDirRegistryKey + " back to "
                    + "its old " + "value of " + oldAsperaLogDirValue);
        }

    }

    /**
     * Deletes the directory of the remembered log only when the package name matches, ignoring
     * case, and the log path differs from the current one. After the early-return check, the
     * remembered pair is cleared whether or not anything was deleted.
     */
    private static void deletePreviousLogFileForPkg(String ourPkgName, String ourLogFile) {
        if (previousPkgName == null || previousPkgName.trim().isEmpty()
                || previousLogFile == null || previousLogFile.trim().isEmpty()) {
            return;
        }

        if (previousPkgName.equalsIgnoreCase(ourPkgName)) {
            if (!previousLogFile.equalsIgnoreCase(ourLogFile)) {
                removeLogFile(previousLogFile);
            }
        }

        previousPkgName = null;
        previousLogFile = null;
    }

    private static void setPreviousLogFileForPkg(String ourPkgName, String ourLogFile) {
        previousPkgName = ourPkgName;
        previousLogFile = ourLogFile;
    }

    /**
     * Acts only when the notification's path ends in this instance's package name; a null package
     * name never matches. It deletes any earlier failure log and the current log directory, then
     * resets the shared log name so the next upload builds a new directory. It then stops
     * observing.
     */
    public void packageUploadSucceeded(Notification aNotification) {
        if (aNotification == null) {
            return;
        }

        String aPkgPath = (String)aNotification.getObject();
        if (aPkgPath == null || aPkgPath.isEmpty()) {
            return;
        }

        String pkgNameFromNotification = NSPathUtilities.lastPathComponent(aPkgPath);

        String ourPkgName = (itmsPackage() != null) ? itmsPackage().packageName() : null;
        if (!pkgNameFromNotification.equals(ourPkgName)) {
            return;
        }

        deletePreviousLogFileForPkg(ourPkgName, logFileName);

        removeLogFile();
        setAsperaLogDirRegistryValueBackToOldValue();
        // logFileName is static, so this reset applies to every instance.
        logFileName = null;

        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.removeObserver(this);

    }

    /**
     * Keeps the current log for inspection and remembers it. A later notification for the same
     * package with a different log path deletes it.
     */
    public void packageUploadFailed(Notification aNotification) {
        if (aNotification == null) {
            return;
        }

        String aPkgPath = (String)aNotification.getObject();
        if (aPkgPath == null || aPkgPath.isEmpty()) {
            return;
        }

        String pkgNameFromNotification = NSPathUtilities.lastPathComponent(aPkgPath);

        String ourPkgName = (itmsPackage() != null) ? itmsPackage().packageName() : null;
        if (!pkgNameFromNotification.equals(ourPkgName)) {
            return;
        }

        // Any older remembered log is handled before the current one is recorded, so at most one
        // failure log is remembered.
        deletePreviousLogFileForPkg(ourPkgName, logFileName);

        if (logFileName != null && !logFileName.isEmpty()) {
            setPreviousLogFileForPkg(ourPkgName, logFileName);

            Logger.info("The apsera log file can be found at " + logFileName);
        }
        setAsperaLogDirRegistryValueBackToOldValue();
        logFileName = null;

        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.removeObserver(this);
    }

    /**
     * One listener per transfer, bound to one host. It records file states by name, reports
     * progress, and completes its future once the session reaches FINISHED, FAILED or CANCELLED. A
     * RuntimeException in the handler completes the future exceptionally instead.
     */
    class FaspManagerListener implements TransferListener {
        private final String host;
        /**
         * uploadFiles blocks on the future while callbacks run, so the callbacks come from another
         * thread; this state is concurrent so the uploading thread can read it.
         */
        private final ConcurrentHashMap<String, FileInfo> fileInfoMap = new ConcurrentHashMap<>();
        private final AtomicReference<String> sessionId = new AtomicReference<>();
        private final AtomicReference<String> transferId = new AtomicReference<>();
        private final CompletableFuture<SessionStats> completableFuture;

        public FaspManagerListener(String host) {
            this.host = host;
            completableFuture = new CompletableFuture<>();
        }

        public String getHost() {
            return host;
        }

        public String getSessionId() {
            return sessionId.get();
        }

        public String getSessionIdAndHost() {
            return "sessionId: '" + getSessionId() + "', host: '" + getHost() + "'";
        }

        public void setTransferId(String value) {
            transferId.set(value);
        }

        public String getTransferId() {
            return transferId.get();
        }

        public Collection<FileInfo> getFileInfoList() {
            return fileInfoMap.values();
        }

        public Future<SessionStats> getFinalSession() {
            return completableFuture;
        }

        /**
         * Does nothing once the future is done. Otherwise it asks the manager to terminate the
         * transfer id. An unknown session cancels the future, which uploadFiles turns into
         * TransportStalledException, and a ControlException fails the future with that exception.
         */
        public synchronized void abortTransfer(FaspManager faspMgr) {
            if (completableFuture.isDone()) {
                return;
            }

            try {
                String id = getTransferId();
                Logger.error("Received stalled transfer notification; trying to" +
                        " cancel transfer with id:" + id);
                if (debugTransport) {
                    Logger.extreme("Will issue terminateTransfer for stalled transfer. " + id);
                }
                faspMgr.terminateTransfer(id);
                if (debugTransport) {
                    Logger.extreme("Did issue terminateTransfer for stalled transfer. " + id);
                }
            } catch (SessionNotFoundException e) {
                if (completableFuture.cancel(true)) {
                    if (debugTransport) {
                        Logger.extreme("Stalled transfer cancelled via future. Session Not Found. " +
                                getSessionIdAndHost());
                    }
                }
            } catch (ControlException e) {
                completableFuture.completeExceptionally(e);
            }
        }

        /**
         * Called for every transfer event. CONNECTING records an attempt and captures the session
         * id that removeListener needs. Every event sends a heartbeat, FAILED sessions are logged,
         * and file events update the reporter and tracker.
         */
        @Override
        public void fileSessionEvent(TransferEvent event, SessionStats sessionStats,
                                     FileInfo fileinfo) {
            if (TransferEvent.CONNECTING == event) {
                hostTracker.addConnectionAttempt(host);
                sessionId.set(sessionStats.getSessionId());
                Logger.extreme("Connecting to Aspera. " + getSessionIdAndHost());
            } else if (TransferEvent.SESSION_START == event) {
                Logger.extreme("Aspera session started. " + getSessionIdAndHost());
            }

            try {
                // Each event counts as activity for ProgressMonitor, whatever its type.
                ProgressMonitor.heartbeat(AsperaTransport.this);

                SessionState sessionState = sessionStats.getState();
                if (debugTransport) {
                    Logger.extreme("ASPERA-EVT: " + event.name() + " / " +
                            sessionState.name() + " / " + getSessionIdAndHost());
                }
                if (SessionState.FAILED == sessionState) {
                    int errorCode = sessionStats.getErrorCode();
                    String errorDescription = sessionStats.getErrorDescription();

                    // in a less strict diagnostic some failure codes count as success and are not logged
                    if (shouldLogFailCode(errorCode) || debugTransport) {
                        Logger.error("The session's status is " + sessionState.name()
                                + " and the error description is '" + errorDescription
                                + " (" + errorCode + ")' " + getSessionIdAndHost());
                    }
                }

                if (fileinfo != null) {
                    fileInfoMap.put(fileinfo.getName(), fileinfo);
                    // session stop, rate and error events carry no file progress
                    if (TransferEvent.SESSION_STOP != event
                            && TransferEvent.RATE_MODIFICATION != event
                            && TransferEvent.SESSION_ERROR != event) {
                        File file = new File(fileinfo.getName());
                        // On a resumed file the start byte marks data already on the server. It is
                        // reported as previously transferred, and only written minus start counts
                        // for this session: start 400 and written 1000 give 600.
                        long startByte = fileinfo.getStartByte();
                        if (event == TransferEvent.FILE_START) {
                            Logger.info("The upload of the file named "
                                    + fileinfo.getName() + " has started.");
                            if (startByte > 0) {
                                reporter.previouslyTransferred(file, 0L, startByte);
                            }
                        }

                        final long totalLostBytes = sessionStats.getTotalLostBytes();
                        if (totalLostBytes > 0) {
                            reporter.setRetransmitted(totalLostBytes);
                        }

                        long transmittedBytes = fileinfo.getWrittenBytes() - startByte;
                        reporter.updateWritten(file, 0L, transmittedBytes);

                        TransportUtil.postFileHasBeenPartiallyUploadedNotification(fileinfo.getName(),
                                fileinfo.getWrittenBytes(), fileinfo.getSizeBytes());

                        // assignedToUpload is synchronized and may call the web service from this
                        // callback; a failed answer also sets didAssignmentFail, which uploadFiles
                        // checks.
                        if (!assignedToUpload()) {
                            Logger.error("The iTunes Store is experiencing an internal server error. See "
                                    + "https://www.apple.com/support/systemstatus/ for information about major "
                                    + "outages.");
                        }

                        // A finished file credits the host with the bytes sent in this session; a
                        // failed file records an exception with those bytes and the retry flag.
                        if (FileState.FINISHED == fileinfo.getState()) {
                            hostTracker.addUploadSuccess(host, transmittedBytes, 1);
                            Logger.info("The status is " + fileinfo.getState().name()
                                    + " for the file named " + fileinfo.getName() + ".");
                        } else if (FileState.FAILED == fileinfo.getState()) {
                            String msg = String.format("Transfer failed, code: (%d), file: (%s), error:" +
                                            " (%s), ",
                                    fileinfo.getErrCode(), fileinfo.getName(), fileinfo.getErrDescription());
                            hostTracker.addException(host, new Exception(msg), transmittedBytes,
                                    isRetry);
                            Logger.error("The status is " + fileinfo.getState().name()
                                    + " for the file named " + fileinfo.getName()
                                    + " and the error description is '" + fileinfo.getErrDescription()
                                    + " (" + fileinfo.getErrCode() + ")'");
                        }
                    }
                }
                // Completing an already-completed future has no effect, so only the first terminal
                // event is delivered to uploadFiles.
                if (SessionState.FINISHED == sessionState
                        || SessionState.FAILED == sessionState
                        || SessionState.CANCELLED == sessionState) {
                    completableFuture.complete(sessionStats);
                }
            } catch (RuntimeException re) {
                Logger.error("An error occurred while listening to the FaspManager.", re);
                // uploadFiles receives this as an ExecutionException and rethrows it as
                // TransportFailedException.
                completableFuture.completeExceptionally(re);
            }
        }
    }

    /**
     * Sets the ascp path, takes the FaspManager singleton into the shared field and sets FASP
     * debug from the logging level. A level given through TransportProperties overrides the
     * default. Returns false only when the manager throws FaspManagerException.
     */
    private boolean setupFaspMgr() {
        boolean setupSuccessful = false;
        try {
            setupAsperaEnvironment();

            faspMgr = FaspManager.getSingleton();

            String loggingLevel = defaultAsperaLoggingLevel();
            Optional<String> asperaLoggingLevelOption = TransportProperties.Aspera.loggingLevel();
            if (asperaLoggingLevelOption.isPresent()) {
                loggingLevel = asperaLoggingLevelOption.get();
                Logger.extreme("Using the aspera logging level of '" + loggingLevel
                        + "' specified on the command line.");
            }
            faspMgr.setFaspDebug(TransportProperties.Aspera.isFaspDebugOn(loggingLevel));

            setupSuccessful = true;
        } catch (FaspManagerException fme) {
            Logger.error("An error occurred while setting up the Aspera fasp manager.", fme);
            setupSuccessful = false;
        }

        return setupSuccessful;
    }

    /**
     * Removes the listener from its session only if the manager still lists that session id. The
     * field is cleared in every case, so a second call does nothing.
     */
    private void removeListener() {
        if ((null != faspMgr) && (null != faspManagerListener)) {
            List<String> sessionIdList = faspMgr.getSessionIDList();
            try {
                if (sessionIdList.contains(faspManagerListener.getSessionId())) {
                    faspMgr.removeSessionListener(faspManagerListener.getSessionId(), faspManagerListener);
                }
            } catch (SessionNotFoundException snfx) {
                Logger.warn("Could not find the Aspera session. " + faspManagerListener.getSessionIdAndHost());
            } finally {
                Logger.info("Aspera session complete. " + faspManagerListener.getSessionIdAndHost());
                faspManagerListener = null;
            }
        }

    }

    /**
     * Drops the shared reference and destroys the singleton, so the next setupFaspMgr starts from
     * a new manager.
     */
    private void tearDownFaspMgr() {
        removeListener();
        faspMgr = null;

        if (debugTransport) {
            Logger.extreme("Destroying the Aspera FaspManager\n");
        }
        FaspManager.destroy();
    }

    /**
     * With a package set, the notification handlers unregister this instance; without one, no
     * notification can match, so it unregisters here.
     */
    @Override
    public void releaseResourcesPriorToFinalization() {
        if (itmsPackage() == null) {
            NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
            defaultCenter.removeObserver(this);
        }
    }

    public void setDefaultLoggingLevel(String value) {
        defaultAsperaLoggingLevel = value;
    }

    /**
     * Returns the configured level unless it is blank or fails validation, in which case "DEFAULT"
     * is used.
     */
    private String defaultAsperaLoggingLevel() {
        if (defaultAsperaLoggingLevel == null || defaultAsperaLoggingLevel.trim().isEmpty()) {
            return AsperaTransport.defaultLoggingLevel;
        }

        if (!TransportProperties.Aspera.isLogLevelValid(defaultAsperaLoggingLevel)) {
            // inform them
            Logger.extreme("The aspera logging level value of '" + defaultAsperaLoggingLevel
                    + "' from the soap service is not valid so it will not be used.");
            return AsperaTransport.defaultLoggingLevel;
        }

        return defaultAsperaLoggingLevel;
    }

    public void setPodAssignmentInvocation(WebServiceInvoker.Invocation<Map<String, Object>> invocation) {
        podAssignmentInvocation = invocation;
    }

    private synchronized boolean didAssignmentFail() {
        return didAssignmentFail;
    }

    /**
     * Checks in order: a diagnostic always counts as assigned, then a cached answer, and no
     * invocation counts as assigned. Otherwise it calls the service with retry. It is synchronized
     * with didAssignmentFail because listener callbacks and the uploading thread both call it.
     */
    private synchronized boolean assignedToUpload() {
        if (isDiagnostic) {
            return true;
        }

        if (podAssigned != null) {
            return podAssigned;
        }

        if (podAssignmentInvocation == null) {
            return true;
        }

        try {
            Map<String, Object> returnValue =
                    WebServiceInvokerSupplier.get().invokeWithRetry(podAssignmentInvocation);
            // A null result or a SOAP error means not assigned, and didAssignmentFail is set to
            // match.
            podAssigned = returnValue != null && !WebServiceUtil.doesContainSOAPError(returnValue);
            didAssignmentFail = !podAssigned.booleanValue();

            return podAssigned;
        } catch (DataCentersExhaustedException dcx) {
            Logger.error("Could not assign to the transport pod. " + dcx.getMessage());
        } catch (RuntimeException rx) {
            Logger.error("Could not assign to the transport pod, will try again.", rx);
            // return false below will allow another try because podAssigned == null
        }

        return false;
    }

    /**
     * Sends a small temp file to each reachable host and reports whether the hosts passed. Strict
     * mode fails if any host is unreachable or any host does not pass exactly one transfer.
     * Lenient mode returns true at the first host that passes. The flags changed here are
     * restored, and the temp directory is removed, on every exit.
     */
    public boolean performDiagnostic(boolean strict) {
        Path tempFile;
        boolean wasDiagnostic = isLessStrictDiagnostic();
        Path tempDir = null;
        try {

            isDiagnostic = true;
            setLessStrictDiagnostic(!strict);
            List<String> serverNamesCopy = new ArrayList<>(serverNames());
            int fastFailureCount = testServerConnections(serverNamesCopy);
            if (serverNamesCopy.isEmpty()) {
                return false;
            } else if (strict && fastFailureCount > 0) {
                return false;
            }
            String parentUUID = UUID.randomUUID().toString();
            // The temp file only reveals the temp directory. It is deleted and replaced by a
            // directory named <uuid>_diagnostic holding one <uuid>.txt file.
            tempFile = Files.createTempFile(parentUUID, "diagnostic");
            Files.delete(tempFile);
            tempDir = Files.createDirectories(tempFile.getParent().resolve(parentUUID + "_diagnostic"));
            tempFile = Files.createFile(tempDir.resolve(UUID.randomUUID() + ".txt"));
            try (final OutputStream tempFileOut = Files.newOutputStream(tempFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // The file's text comes from the diagnosticText system property, defaulting to
                // "hello world".
                String diagnosticFileText = System.getProperty("diagnosticText", "hello world");
                IOUtils.write(diagnosticFileText, tempFileOut, StandardCharsets.UTF_8);
            }
            CoreTransportUtil.splitDiagnosticPath(diagnosticPath, this);
            // Clears the pod assignment call; assignedToUpload already returns true while
            // isDiagnostic is set.
            setPodAssignmentInvocation(null);

            boolean returnValue = true;
            Collections.shuffle(serverNamesCopy);

            for (String serverName : serverNamesCopy) {
                Logger.extreme("  testing host/port: " + serverName + "/" + transportPort());
                try {
                    // The setup result is not checked; a failed setup shows up as a failed upload.
                    setupFaspMgr();
                    Pair<Boolean, Optional<SessionStats>> result =
                            uploadPackageWithHostAndPort(serverName, transportPort(), Arrays.asList(tempFile.toFile()));
                    if (result.left == false) {
                        returnValue = false;
                    } else {
                        if (result.right.isPresent()) {
                            SessionStats stats = result.right.get();
                            // In strict mode one failing host keeps the result false for the rest
                            // of the loop. Example with hosts a then b: a passes 1 transfer,
                            // giving true; b passes 0, giving false. In lenient mode, a failing
                            // first and b passing gives true && (false || true) = true, returned
                            // at once.
                            returnValue = stats.getTransfersPassed() == 1 && (returnValue || !strict);
                            if (!strict && returnValue) {
                                return returnValue;
                            }
                        } else if (!strict) {
                            returnValue = true;
                            return returnValue;
                        }
                    }
                } finally {
                    Logger.extreme("  testing completed for host/port: " + serverName + "/" + transportPort());
                    tearDownFaspMgr();
                }
                // The reporter is replaced between hosts, so each host's progress is reported
                // separately.
                if (reporter.isStarted()) {
                    if (!reporter.isStopped()) {
                        reporter.stop();
                    }
                    setTransportPackageReporter(new PackageProgressReporter());
                }
            }

            return returnValue;
        } catch (IOException e) {
            Logger.error("Unable to create temp file for diagnostic", e);
        } finally {
            isDiagnostic = false;
            setLessStrictDiagnostic(wasDiagnostic);
            if (tempDir != null) {
                if (!CoreFileUtil.recursivelyDelete(tempDir.toFile())) {
                    CoreFileUtil.recursivelyDeleteOnExit(tempDir.toFile());
                }
            }
        }

        // Reached only when creating the temp file or directory throws IOException; the diagnostic
        // then falls back to the unauthenticated check.
        return TransportUtil.performUnauthenticatedDiagnostic(TransportType.Aspera, strict);
    }

    /**
     * Returns false only during a less strict diagnostic for a code in the configured list.
     * Example with the defaults: code 43 gives false, code 19 gives true, and in strict mode every
     * code gives true.
     */
    public boolean shouldLogFailCode(int errorCode) {

        if (isLessStrictDiagnostic()) {
            List<String> diagnosticSuccessErrorCodes = diagnosticSuccessErrorCodes();
            if (diagnosticSuccessErrorCodes.contains(String.valueOf(errorCode))) {
                return false;
            }
        }

        return true;
    }

    private List<String> diagnosticSuccessErrorCodes() {
        // Entries are compared as exact strings without trimming, so the property must be written
        // without spaces, as in the default "0,6,43".
        String errorCodes = System.getProperty("diagnosticSuccessErrorCodes", "0,6,43");
        String[] errorCodeList = errorCodes.split(",");
        return Arrays.asList(errorCodeList);
    }

    public void setDiagnosticPath(String diagnosticPath) {
        this.diagnosticPath = diagnosticPath;
    }

    @Override
    public boolean isChainable() {
        return true;
    }

    @Override
    public boolean isChunkingEnabled() {
        return false;
    }

    @Override
    public boolean isThrottleCapable() {
        return true;
    }
}
