/*
 * Uploads a package's files to remote servers through the Talveno transfer engine and reports how
 * the upload went. uploadPackage and uploadFile pass a list of files to uploadFiles. uploadFiles
 * configures an engine from the stored properties and system properties, starts it and polls until
 * it finishes or is cancelled. On certificate errors it retries with other certificates, and it
 * turns the engine's per-file states and completion status into a result. The engine calls this
 * object's listener methods, which update the progress reporter, host tracker, per-file transfer
 * list and the stalled, failed, certificate and pod-assignment flags that the polling loop reads.
 * Every instance shares one engine through a static wrapper, which hands out a fresh engine after
 * an abort, and performDiagnostic runs the same path with a small temporary file against the first
 * server or against each one.
 */
package com.apple.transporter.transport.talveno;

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
import com.apple.transporter.core.transport.util.CoreTransportUtil;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.MiscUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.ProgressMonitor;
import com.apple.transporter.core.util.StringEncryptionUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.params.api.ParamCheck;
import com.talveno.interactivetransfer.engine.FileTransfer;
import com.talveno.interactivetransfer.engine.StatusEvent;
import com.talveno.interactivetransfer.engine.TransferEngine;
import com.talveno.interactivetransfer.engine.TransferInstance;
import com.talveno.interactivetransfer.engine.TransferListener;
import com.talveno.interactivetransfer.engine.TransferMode;
import com.talveno.interactivetransfer.engine.Transport;
import com.talveno.interactivetransfer.engine.exceptions.ConfigurationException;
import com.talveno.interactivetransfer.engine.exceptions.RemoteAgentException;
import com.talveno.mobilize.ddsclient.connection.InvalidCertificateException;
import com.talveno.mobilize.ddsclient.connection.Port;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.Version;

/**
 * The Talveno implementation of the Transport interface.
 *
 */
public class TalvenoTransport implements TransportInterface, TransportCharacteristics, TransferListener, ProgressMonitor.Monitorable {

    /**
     * Default UDP aggressiveness given to the engine; setupTalvenoTransferEngine also falls back
     * to it when the TalvenoUDPAggressiveness property is outside 1 to 3 or is not a number.
     */
    private static final int AGGRESSIVENESS_DEFAULT = 1;

    /* Logging level name use in the Talveno log file */
    private static final String defaultLoggingLevel = "INFO";
    /**
     * Restart count applied only when the talvenoRestarts property is absent and the engine
     * currently reports zero restarts.
     */
    private static final int talvenoRestartsDefault = 3;
    /**
     * Retry count applied only when the talvenoRetries property is absent and the engine currently
     * reports zero retries.
     */
    private static final int talvenoRetriesDefault = 3;

    /** writable properties */
    private boolean resumeFlag;
    /**
     * Remote package folder name, used in the destination path built during setup; uploadPackage
     * refuses to start when it is blank.
     */
    private String newPackageName;
    private String transportArea;
    /**
     * Port appended to each host in agentList; zero means unknown and makes agentList return null
     * unless a relay property is set.
     */
    private int transportPort;
    /**
     * Hosts that the agent list and certificate lookup are built from; the first entry selects the
     * host-specific certificate.
     */
    private List<String> serverNames;
    /**
     * Remote folder that, with newPackageName, forms the destination directory; it must not be
     * blank for uploadPackage to proceed.
     */
    private String folderPath;

    /**
     * Sent to the engine as the user and required to be non-blank by uploadPackage.
     */
    private String username;
    /**
     * Handed to the engine as a char array during setup, so a null value throws there, and
     * uploadFiles reports that as a configuration failure.
     */
    private String password;
    /**
     * Package whose filesToBeUploaded list drives uploadPackage and whose name appears in the log
     * messages.
     */
    private TransportablePackage itmsPackage;
    private CertificateSupplier certificateSupplier;
    /**
     * Pod token sent to the engine as service data; it is decrypted first when both decryptionSeed
     * and tokenDecryption are non-empty.
     */
    private String transportPodToken;
    private String tokenDecryption;
    /**
     * First half of the triple-DES key: the key for both the pod token and the certificates is
     * this seed followed by tokenDecryption.
     */
    private String decryptionSeed;
    /**
     * Path of the engine's log file, or of the extra .info file when INFO logging is used; once
     * set, finalUploadStatusAndLogCompletionInfo does not overwrite it.
     */
    private String logFileName;

    /**
     * Passed to CoreTransportUtil.splitDiagnosticPath before each diagnostic upload.
     */
    private String diagnosticPath;
    /**
     * When true, a null pod token and a certificate decryption error are tolerated, engine errors
     * are logged at debug, and shouldFailWithException consults the success and fail exception
     * lists.
     */
    private boolean isLessStrictDiagnostic;
    /**
     * True only while performDiagnostic runs; it makes assignedToUpload report true and names the
     * reporter's package "diagnostic".
     */
    private boolean isDiagnostic;
    /**
     * When true, assignedToUpload reports true without calling the web service.
     */
    private boolean isTestUpload;
    /**
     * Elapsed time of the last wait for the engine; it stays null until waitForTransferToComplete
     * finishes without an assignment failure.
     */
    private Long transferTimeInMilliseconds;

    /**
     * Set by exception() on an InvalidCertificateException and read by uploadFiles after each
     * transfer to decide whether to try another certificate; reset at the start of each
     * uploadFiles call.
     */
    private final AtomicBoolean certificateFailed = new AtomicBoolean(false);
    /**
     * Last certificate exception; its message becomes the TransportFailedException message when no
     * other certificate can be tried.
     */
    private volatile Exception certificateException;
    /**
     * Certificates that the engine was using when a certificate exception arrived; the retry loop
     * skips any certificate already in this set.
     */
    private final Set<String> failedCertificates = new HashSet<>();
    /**
     * Forwarded to the preparing-to-upload notification.
     */
    private boolean isRetry;

    /**
     * Stalled flag set by abort(); it ends the polling loop, and uploadFiles turns it into a
     * TransportStalledException.
     */
    private boolean isStalled = false;
    /**
     * Set by transferFailed() when an engine exception counts as a failure; it also ends polling
     * and leads to a TransportFailedException.
     */
    private boolean didTransferFail = false;
    /**
     * Level supplied from the SOAP service; defaultTalvenoLoggingLevel() validates it before use.
     */
    private String defaultTalvenoLoggingLevel;
    /**
     * Cached pod-assignment answer: null while unknown, then true or false once the web service
     * has answered.
     */
    private Boolean podAssigned;
    /**
     * Web service call that assignedToUpload makes to assign the upload to the transport pod.
     */
    private WebServiceInvoker.Invocation<Map<String,Object>> podAssignmentInvocation;
    /**
     * Set when pod assignment is given up; waitForTransferToComplete then throws after the engine
     * stops.
     */
    private boolean didAssignmentFail = false;

    //The minimum throttle value in bytes/second (16KBytes/s; 128Kbits/s)
    private static final long minimumThrottle = 16000;

    //The engine factory
    private static final TransferEngineWrapper engineWrapper = new TransferEngineWrapper();
    /**
     * Number of pod-assignment invocations allowed; once the attempt counter passes it, assignment
     * stops being tried and, during a transfer, the upload is aborted.
     */
    private static final int maxAssignmentAttempts = 3;

    //The talveno transfer engine
    private TransferEngine engine;

    //The files that will be uploaded
    private List<FileTransfer> fileTransfers;
    /**
     * Whether the session will retry this upload; it lowers engine errors to debug logging and is
     * passed to the host tracker with each exception.
     */
    private boolean willRetry;
    private TransportType transportType;
    private Version transportVersion;
    /**
     * Host taken from the engine's URL on CONNECTED; exceptions reach the host tracker only once
     * it is set, and per-file results are charged to it.
     */
    private String connectedHost;
    private TransportHostTracker hostTracker;
    private TransportPackageReporter reporter;
    /**
     * Splits a status message into the text before the first UDP or TCP, the protocol, and the
     * host up to the next slash; for "Trying UDP hostA/x", msg is "Trying ", proto is "UDP" and
     * host is "hostA".
     */
    private final Pattern statusPattern = Pattern.compile("(?<msg>.*?)(?<proto>UDP|TCP)\\s+(?<host>.*?)/");
    /**
     * Counts pod-assignment invocations; assignedToUpload increments it before each call made
     * while no answer is stored.
     */
    private final AtomicInteger assignmentAttempts = new AtomicInteger(0);

    /**
     * This wrapper is needed since the talveno engine needs to be shutdown if stalled. A subsequent upload will use the same engine
     * unless a new one is needed.
     */
    static class TransferEngineWrapper {
        /**
         * Engine shared by every transport instance; null until first requested or until
         * releaseResourcesPriorToFinalization clears it.
         */
        private TransferEngine wrappedEngine;
        /**
         * Marks the engine to be released and replaced on the next request.
         */
        private boolean isAborted = false;

        /**
         * After abort(), the next call releases the old engine under its own monitor, clears the
         * flag and builds a new TransferEngine; without an abort, successive uploads get the same
         * engine.
         */
        synchronized TransferEngine getTransferEngineForNewTransfer() {
            if (this.isAborted) {
                synchronized (this.wrappedEngine) {
                    this.wrappedEngine.release();
                }
                this.isAborted = false;
                this.wrappedEngine = null;
                Logger.info("The Talveno transport is encountering difficulties with the upload. This may be caused by a firewall or network configuration preventing access.");
            }
            if (this.wrappedEngine == null) {
                this.wrappedEngine = new TransferEngine();
            }
            return this.wrappedEngine;
        }

        /**
         * Flags the shared engine for replacement and zeroes its retries and restarts so it stops
         * retrying; the engine itself is released only by the next
         * getTransferEngineForNewTransfer.
         */
        synchronized void abort() {
            this.isAborted = true;
            if (this.wrappedEngine != null) {
                this.wrappedEngine.setRetries(0);
                this.wrappedEngine.setRestarts(0);
            }
        }

        public synchronized boolean isAborted() {
            return this.isAborted;
        }

    }

    /**
     * The type is also what hosts are registered under in the host tracker.
     */
    void setTransportType(TransportType transportType, Version version) {
        this.transportType = transportType;
        this.transportVersion = version;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public Version getVersion() {
        return transportVersion;
    }

    @Override
    public void setTransportWebService(TransportWebService service) {
    }

    public void setResumeFlag(boolean resumeFlag) {
        this.resumeFlag = resumeFlag;
    }

    public boolean resumeFlag() {
        return this.resumeFlag;
    }

    public void setNewPackageName(String value) {
        this.newPackageName = value;
    }

    public String newPackageName() {
        return this.newPackageName;
    }

    public void setCpuToken(String value) {
    }

    /**
     * A null list is stored as an empty list, and the accessor does the same, so serverNames()
     * never returns null.
     */
    public void setServerNames(List<String> serverNames) {
        this.serverNames = Objects.requireNonNullElse(serverNames, Collections.emptyList());
    }

    public List<String> serverNames() {
        if (null == this.serverNames) this.serverNames = Collections.emptyList();
        return this.serverNames;
    }

    public void setFolderPath(String value) {
        this.folderPath = value;
    }

    public String folderPath() {
        return this.folderPath;
    }

    public void setItmsPackage(TransportablePackage value) {
        this.itmsPackage = value;
    }

    public TransportablePackage itmsPackage() {
        return this.itmsPackage;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String username() {
        return this.username;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String password() {
        return this.password;
    }

    @Override
    public void setCertificateSupplier(CertificateSupplier certificateSupplier) {
        this.certificateSupplier = certificateSupplier;
    }


    /**
     * With at least one server name and ignoreHost false, the supplier gives the first host's
     * certificate; otherwise it gives its next certificate. Setup passes false, and the
     * certificate retry loop passes true to move through other certificates.
     */
    private String certificate(boolean ignoreHost) {
        if (!this.serverNames().isEmpty() && !ignoreHost) {
            final var host = this.serverNames().get(0);
            return this.certificateSupplier.getCertificateForHost(host);
        }
        return this.certificateSupplier.getNextCertificate();
    }

    public void setTransportPodToken(String token) {
        this.transportPodToken = token;
    }

    private String transportPodToken() {
        return this.transportPodToken;
    }

    @Override
    public void setDecryptionKey(String key) {
        this.tokenDecryption = key;
    }

    @Override
    public void setSharedDecryptionSeed(String seed) {
        this.decryptionSeed = seed;
    }

    public String transportLogFileName() {
        return this.logFileName;
    }

    public void setTransportArea(String value) {
        this.transportArea = value;
    }

    public String transportArea() {
        return this.transportArea;
    }

    public void setTransportPort(int value) {
        this.transportPort = value;
    }

    public int transportPort() {
        return this.transportPort;
    }

    public boolean isLessStrictDiagnostic() {
        return this.isLessStrictDiagnostic;
    }

    public void setLessStrictDiagnostic(boolean diagnostic){
        this.isLessStrictDiagnostic = diagnostic;
    }

    public Long transferTimeInMilliseconds() {
        return this.transferTimeInMilliseconds;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public void setIsRetry(boolean value) {
        isRetry = value;
    }

    /**
     * Returns the stored level when it is non-blank and accepted by
     * TransportProperties.Talveno.isLogLevelValid, otherwise INFO; a blank or rejected stored
     * value both yield INFO.
     */
    public String defaultTalvenoLoggingLevel() {
        if (this.defaultTalvenoLoggingLevel == null || this.defaultTalvenoLoggingLevel.trim().isEmpty()) {
            return TalvenoTransport.defaultLoggingLevel;
        }

        // From the soap service.  Should be valid but make sure before its used.
        if (!TransportProperties.Talveno.isLogLevelValid(this.defaultTalvenoLoggingLevel)) {
            Logger.extreme("The talveno logging level value of '" + this.defaultTalvenoLoggingLevel + "' from the soap service is not valid so it will not be used.");
            return TalvenoTransport.defaultLoggingLevel;
        }

        return this.defaultTalvenoLoggingLevel;
    }

    public void setDefaultTalvenoLoggingLevel(String defaultTalvenoLoggingLevel) {
        this.defaultTalvenoLoggingLevel = defaultTalvenoLoggingLevel;
    }

    /**
     * Same as setDefaultTalvenoLoggingLevel.
     */
    public void setDefaultLoggingLevel(String loggingLevel) {
        this.setDefaultTalvenoLoggingLevel(loggingLevel);
    }
    
    public TransportHostTracker getTransportHostTracker() {
        return this.hostTracker;
    }
    public void setTransportHostTracker(TransportHostTracker hostTracker){
        this.hostTracker = hostTracker;
    }

    public TransportPackageReporter getTransportPackageReporter() {
        return this.reporter;
    }
    public void setTransportPackageReporter(TransportPackageReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Builds the engine's agent list: each server name followed by the port in parentheses, or by
     * the trimmed relay property in brackets when one is set, separated by spaces. Hosts a and b
     * with port 33001 give "a(33001) b(33001)"; with relay r they give "a[r] b[r]". A set relay
     * takes precedence over a non-zero port.
     */
    private String agentList() {
        final var optRelayOption = SysProps.getString("relay");
        if (this.transportPort() == 0 && optRelayOption.isEmpty()) {
            Logger.error("The port for the Talveno server is unknown.");
            return null;
        }

        if (this.serverNames().isEmpty()) {
            Logger.error("The Talveno server name(s) is unknown.");
            return null;
        }

        optRelayOption.ifPresent(s -> Logger.info("Using the UDP relay: " + s));
        final var hostPostInfo = optRelayOption.map(s -> "[" + s.trim() + "]")
                .orElseGet(() -> "(" + transportPort() + ")");
        final var returnString = new StringBuilder();
        for (final var iterator = this.serverNames().iterator(); iterator.hasNext(); ) {
            final var aHostname = iterator.next();
            returnString.append(aHostname).append(hostPostInfo);
            if (iterator.hasNext()) returnString.append(' ');
        }

        return returnString.toString();
    }

    /**
     * Converts the files to their path strings in the same order, the form setFiles takes; null or
     * empty input gives null.
     */
    private String[] fileListArray(List<File> files) {
        if (files == null || files.isEmpty()) return null;

        var filePathsArray = (String[])Array.newInstance(String.class, files.size());
        for (var index = 0; index < files.size(); index++) {
            final var file = files.get(index);
            filePathsArray[index] = file.getPath();
        }

        return filePathsArray;
    }

    /**
     * Gets the decrypted certificate, with its lines separated the way Talveno expects.
     *
     * @return The certificate, or null if there is none.
     */
    private String certificateWithCorrectFormat(boolean ignoreHost) throws StringEncryptionUtil.EncryptionException {
        final var certificate = this.certificate(ignoreHost);
        if (StringUtil.stringIsNullOrEmpty(certificate)) return null;

        final var talvenoLineSeperator = "\r\n";
        // The key is the decryption seed followed by the decryption key, the same order used for
        // the pod token in setupTalvenoTransferEngine.
        final var decryptedCertificate = StringEncryptionUtil.desedeDecrypt(this.decryptionSeed + this.tokenDecryption, certificate);
        // The decrypted text is split on LF and rejoined with CRLF; split drops trailing empty
        // strings, so "A\nB\n" becomes "A\r\nB" with no trailing separator.
        final var certLines = decryptedCertificate.split("\n");
        var newCert = StringUtils.join(certLines, talvenoLineSeperator);
        if (newCert.endsWith(talvenoLineSeperator)) {
            newCert = newCert.substring(0, newCert.length() - talvenoLineSeperator.length());
        }
        return newCert;
    }

    /**
     * Uploads the package.
     *
     * @param willRetry true if this will be retried in the session.
     */
    public TransportReturnValue uploadPackage(boolean willRetry) throws ServerConnectionException {
        // The shared engine is taken before validation, so this.engine holds the wrapper's current
        // engine even when the call returns early.
        this.engine = engineWrapper.getTransferEngineForNewTransfer();
        // Agent list, username, package, package name and folder path must all be present and
        // non-blank; otherwise the result is a failure reported as not assigned, and no files are
        // listed.
        if ((agentList() == null || agentList().trim().isEmpty()) || (username() == null || username().trim().isEmpty()) ||
                itmsPackage() == null || newPackageName() == null || newPackageName().trim().isEmpty() ||
                ((folderPath() == null || folderPath().trim().isEmpty()))) {
            return CoreTransportUtil.transportReturnValue(false, false, this);
        }


        // If listing the files throws, the error is logged and the upload is reported as failed.
        List<File> filesToUpload = null;
        try {
            // The package works out which files still need sending; an empty list counts as
            // success with no transfer and no pod assignment.
            filesToUpload = this.itmsPackage().filesToBeUploaded(new HashMap<>(), this);

            if (filesToUpload == null || filesToUpload.isEmpty()) {
                Logger.info("No files need to be uploaded in the package: " + itmsPackage().packageName());
                return CoreTransportUtil.transportReturnValue(true, false, this);
            }

        } catch (Throwable t) {
            Logger.error("An error occurred while getting the files to upload.", t);
            return CoreTransportUtil.transportReturnValue(false, false, this);
        }

        Logger.info("Starting to upload the package's files (" + this.itmsPackage.packageName() + ") ...");
        TransportUtil.postPreparingToUploadFilesNotification(filesToUpload, this.itmsPackage(), this.resumeFlag(), this.isRetry());
        Map<String, Map<String, Object>> alreadyUploadedFilesInfo = new HashMap<>();
        boolean wasSuccessful = true;
        try {
            // Stored before uploading so that engine exception callbacks know whether the session
            // will retry.
            this.willRetry = willRetry;
            if (!this.uploadFiles(filesToUpload)) {
                Logger.logUnnecessaryError("An error occurred while uploading the files to Apple's remote server.");
                wasSuccessful = false;
            }
            // Runs only when uploadFiles returns normally, even when it returned false; a stall or
            // other throw skips the finished notification.
            alreadyUploadedFilesInfo = this.gatherAlreadyUploadedFilesInfo(filesToUpload);
            TransportUtil.postFinishedUploadOfFilesNotification(alreadyUploadedFilesInfo, this.itmsPackage);
        } catch (Throwable t) {
            // Transport failures are logged as unnecessary errors, everything else as errors.
            if (t instanceof TransportFailedException) {
                Logger.logUnnecessaryError("An error occurred while uploading a file to Apple's remote server.", t);
            } else {
                Logger.error("An error occurred while uploading a file to Apple's remote server.", t);
            }
            wasSuccessful = false;
        }

        if (wasSuccessful) {
            Logger.info("The package's files (" + this.itmsPackage.packageName() + ") uploaded successfully.");
        } else {
            Logger.logUnnecessaryError("An error occurred while uploading the package " + this.itmsPackage.packageName() + ".");
        }

        // Cleared under the instance lock because fileHeader, updateHostTracker and the status
        // check read or change the list while holding that lock.
        synchronized (this) {
            this.fileTransfers = null;
        }

        // assignedToUpload may call the pod-assignment web service here if no progress callback
        // has already obtained an answer, so a successful upload can still be reported as
        // unassigned.
        return CoreTransportUtil.transportReturnValue(wasSuccessful, this.assignedToUpload(), this);
    }

    /**
     * Creates a map with entries of remote file names to dictionaries of info about those remote files.
     *
     * @param filesToUpload The list of files to get information on.
     * @return A map of file names to dictionary of related data about those files.
     */
    private Map<String, Map<String, Object>> gatherAlreadyUploadedFilesInfo(List<File> filesToUpload) {
        // Builds one entry per file, keyed by its bare name, holding the local length as
        // RemoteFileSize and one shared current timestamp as RemoteFileLastModified; two files
        // with the same name in different folders collapse into the last one.
        Map<String, Map<String, Object>> returnDict = new HashMap<>();
        if ((filesToUpload == null) || (filesToUpload.isEmpty())) {
            return returnDict;
        }
        Date now = new Date();
        Long remoteLastModified = now.getTime();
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
     * Upload a file to the server
     *
     * @param fullPath File name to upload
     * @param wsProxy  Transport web service proxy
     * @return Result
     */
    public TransportReturnValue uploadFile(String fullPath, TransportWebService wsProxy) throws ServerConnectionException {

        // Uploads one file with whatever engine this.engine already holds; unlike uploadPackage it
        // takes no engine from the wrapper and validates nothing but the path. Both results are
        // marked assigned, and a stall is rethrown wrapped in a RuntimeException.
        ParamCheck.requireNonNullNonEmpty(fullPath, "fullPath");

        try {
            File file = new File(fullPath);
            List<File> filesToUpload = List.of(file);
            if (this.uploadFiles(filesToUpload)) {
                return CoreTransportUtil.transportReturnValue(true, true, this);
            } else {
                Logger.logUnnecessaryError("An error occurred while uploading the files to Apple's remote server.");
                return CoreTransportUtil.transportReturnValue(false, true, this);
            }
        } catch (TransportStalledException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Uploads the files to the remote server.
     *
     * @param files The files to upload.
     * @return true if the files uploaded successfully. false if not.
     * @throws TransportStalledException if the transfer stalled.
     */
    private boolean uploadFiles(List<File> files) throws TransportStalledException {
        Date start;
        // Each call starts from clean per-upload state: the transfer list and the stalled, failed,
        // assignment and certificate flags are reset under the same lock that the callbacks use.
        synchronized (this) {
            this.fileTransfers = null;
            this.isStalled = false;
            this.didTransferFail = false;
            this.didAssignmentFail = false;
            this.certificateFailed.set(false);
        }

        // Check to see if there is anything to do.
        if ((files == null) || (files.isEmpty())) return true;

        boolean wasSuccessful = false;
        try {
            //required setup
            setupTalvenoTransferEngine(files);
        } catch (ConfigurationException | RuntimeException ce) {
            Logger.error("An error occurred configuring the transfer.  The upload will not continue.", ce);
            // Setup can fail after the listener was registered, so it is removed before giving up.
            this.engine.removeTransferListener(this);
            return false;
        }

        // Monitoring starts before the transfer; it is stopped after each wait and resumed only
        // when a certificate retry restarts the transfer.
        ProgressMonitor.monitor(this);
        // A reporter already started on an earlier upload is stopped and replaced by a new
        // PackageProgressReporter, so this upload begins its own package report.
        if (this.reporter.isStarted()) {
            if (!this.reporter.isStopped()) this.reporter.stop();
            this.setTransportPackageReporter(new PackageProgressReporter());
        }

        // Diagnostics report under the package name "diagnostic" instead of the new package name.
        if (this.isDiagnostic) {
            this.reporter.startPackage("diagnostic", files);
        } else {
            this.reporter.startPackage(this.newPackageName(), files);
        }
        try {
            // Loops only to retry certificate errors. After each transfer, if an
            // InvalidCertificateException was seen, the next supplier certificate not in
            // failedCertificates is set and the transfer restarts. When the supplier is exhausted
            // the loop ends with the certificate flag still set.
            while (true) {
                start = new Date();

                // Start the transfer and wait here for it to complete.
                this.engine.startTransfer();

                this.waitForTransferToComplete(start);

                ProgressMonitor.stopMonitoring(this);

                if (this.certificateFailed.get()) {
                    try {
                        String certificate;
                        do {
                            // Passing true takes the supplier's next certificate instead of the
                            // first host's again.
                            certificate = this.certificateWithCorrectFormat(true);
                        } while (failedCertificates.contains(certificate));
                        this.engine.setCertificate(certificate);
                        this.certificateFailed.set(false);
                        Logger.info("Trying another certificate.");
                        ProgressMonitor.monitor(this);
                        continue;
                    }
                    catch (CertificateSupplier.CertificateSupplyExhaustedException csx) {
                        break;
                    }
                }
                break;
            }

            // The result is computed before the flags are checked, and the order of the checks
            // below decides which exception is raised: certificate failure first, then stall, then
            // transfer failure.
            wasSuccessful = this.finalUploadStatusAndLogCompletionInfo();

            if (this.certificateFailed.get()) {
                throw new TransportFailedException(this.certificateException.getMessage());
            }

            if (this.isAborted()) {
                throw new TransportStalledException();
            }

            if (this.didTransferFail()) {
                throw new TransportFailedException();
            }

        } catch (TransportStalledException tse) {
            // A stall is marked as failure and propagated to the caller; the finally block still
            // stops the reporter and monitoring and removes the listener.
            wasSuccessful = false;
            throw tse;
        } catch (Throwable t) {
            //check if it is one of the other transfer exceptions
            if (this.shouldFailWithException(t)) {
                Logger.logUnnecessaryError("Transfer error.", t);
                wasSuccessful = false;
            }
        } finally {
            // Cleanup runs on every path, so this instance is unregistered from the shared engine
            // when the upload returns.
            if (!this.reporter.isStopped()) this.reporter.stop();
            ProgressMonitor.stopMonitoring(this);
            this.engine.removeTransferListener(this);
        }
        return wasSuccessful;
    }

    // Wait for the transfer to finish, cancelling it if the upload was aborted or failed.
    private void waitForTransferToComplete(Date start) throws TransportFailedException {
        Date end;
        if (this.engine == null) {
            throw new RuntimeException("The transfer engine must be setup before calling this method.");
        }

        // A null start time means the elapsed time is measured from now.
        if (start == null) {
            start = new Date();
        }

        // Polls every 200 ms until the engine completes or an abort, a transfer failure or an
        // assignment failure asks for cancellation.
        while (!shouldCancelTransfer() && !this.engine.isCompleted()) {
            MiscUtil.needToSleep(200, "Waiting to check on file uploads.", true);
            if (this.engine.getTotalBytesToTransfer() == 0) {
            }
        }

        // The engine is cancelled only when cancellation was requested before it completed and the
        // shared wrapper is not already aborted; an aborted engine is left for
        // getTransferEngineForNewTransfer to release.
        if (shouldCancelTransfer() && !this.engine.isCompleted() && !engineWrapper.isAborted()) {
            this.engine.cancelTransfer();
        }

        // An assignment failure becomes a TransportFailedException here, after the engine has
        // stopped, so the transfer time is not recorded.
        if (this.didAssignmentFail()) {
            Logger.error("The iTunes Store is experiencing an internal server error. See https://www.apple.com/support/systemstatus/ for information about major outages.");
            throw new TransportFailedException("There was an error setting the transport pod on the package");
        }

        end = new Date();
        this.transferTimeInMilliseconds = CoreTransportUtil.transferTimeInMilliseconds(start, end);
    }

    /**
     * Reports each file transfer to the host tracker against the connected host. TRANSFERRED
     * counts as one success with the reporter's sent bytes, SKIPPED_EXISTS is ignored, and any
     * other state is recorded as an exception, using the engine's error reason or one that names
     * the state.
     */
    private synchronized void updateHostTracker() {
        if ( null == fileTransfers ) return;
        for ( var xfer : fileTransfers ) {
            long bytesSent = this.reporter.bytesSent(xfer.getFile(), 0);
            var transferState = xfer.getState();
            switch(transferState) {
                case TRANSFERRED:
                    this.hostTracker.addUploadSuccess(connectedHost, bytesSent, 1);
                    break;
                case SKIPPED_EXISTS:
                    break;
                default:
                    Exception ex = xfer.getErrorReason();
                    if ( null == ex ) {
                        ex = new Exception("Transfer ended with a status of " + transferState.name());
                    }
                    this.hostTracker.addException(connectedHost, ex, bytesSent, false);
            }
        }
    }

    /**
     * Set how the engine finished. SUCCESSFUL - all files transferred WARNING - one or more files did not transfer FAILURE - errors
     * occurred
     *
     * @return true if the upload was successful.
     */
    private boolean finalUploadStatusAndLogCompletionInfo() {
        if (this.engine == null) {
            throw new RuntimeException("The transfer engine must be setup before calling this method.");
        }

        // Host results are recorded before any status check, so they are tracked even when the
        // method returns early for a diagnostic.
        this.updateHostTracker();

        // A less strict diagnostic succeeds only when there is at least one transfer and every
        // transfer is TRANSFERRED; allMatch stops at the first other state, so later states are
        // not logged, and with no transfers it fails.
        if (isLessStrictDiagnostic() ) {
            if ( null != fileTransfers && !fileTransfers.isEmpty()) {
                return fileTransfers.stream()
                    .map(transfer -> transfer.getState())
                    .allMatch(state -> {
                        Logger.info("Diagnostic Transfer State: " + state.toString());
                        return (FileTransfer.State.TRANSFERRED == state);
                    });
            }
            return false;
        }

        // Strict path: logs every file's outcome and notes whether any file is PENDING,
        // SKIPPED_DENIED or ERROR, which later rules out success on a WARNING status.
        boolean foundUnsuccessfulFileTransfer = false;
        synchronized(this) {
            Iterator<FileTransfer> transferIterator = null;
            if (this.fileTransfers != null) transferIterator = this.fileTransfers.iterator();
            while (transferIterator != null && transferIterator.hasNext()) {
                FileTransfer aFileTransfer = transferIterator.next();
                String filename = aFileTransfer.getFileString();
                switch (aFileTransfer.getState()) {
                    case TRANSFERRED:
                        Logger.info("The file, " + filename + ", was uploaded successfully.");
                        break;
                    case SKIPPED_EXISTS:
                        Logger.info("The file, " + filename + ", was skipped because it already exists on the remote server.");
                        break;
                    case PENDING:
                        Logger.error("The file, " + filename + ", did not complete its upload.");
                        foundUnsuccessfulFileTransfer = true;
                        break;
                    case SKIPPED_DENIED:
                        Logger.error("The file, " + filename + ", did not upload because the transfer was denied.");
                        foundUnsuccessfulFileTransfer = true;
                        break;
                    case ERROR:
                        Logger.error("The file, " + filename + ", encountered an error during its upload.");
                        foundUnsuccessfulFileTransfer = true;
                        break;
                }
            }
        }

        try {
            // The engine's log file name is taken only if none is known yet, so a .info path set
            // during setup is kept.
            if (this.engine.getLocalLogfile() != null && this.logFileName == null) {
                this.logFileName = this.engine.getLocalLogfile();
            }
        } catch (NullPointerException npe) {
            // A NullPointerException here means the Talveno log is off, so this is only logged extremely.
            Logger.extreme("Talveno logging is off.");
        }

        boolean wasSuccessful = false;
        // A stalled transfer is a failure whatever completion status the engine reports.
        if (this.isAborted()) {
            Logger.info("The status for the upload is FAILURE due to a stalled transfer.");
        } else {
            CompletionStatus status = this.engine.getCompletionStatus();
            switch (status) {
                case SUCCESSFUL:
                    // SUCCESSFUL counts only if the engine reported at least one file header;
                    // otherwise it is treated as a failure.
                    if (this.fileTransfers != null && !this.fileTransfers.isEmpty()) {
                        Logger.info("The status for the upload is SUCCESSFUL.");
                        wasSuccessful = true;
                    } else {
                        Logger.error("No files were uploaded so this SUCCESSFUL status will be considered a failure.");
                        engineWrapper.abort(); // Shut the engine down so the next transfer gets a new one.
                    }

                    break;
                case WARNING:
                    Logger.info("The status for the upload is WARNING.");
                    String[] filenamesRequestedForUpload = this.engine.getFiles();
                    long numFilesRequestedForUpload = 0;
                    if (filenamesRequestedForUpload != null) {
                        numFilesRequestedForUpload = filenamesRequestedForUpload.length;
                    }

                    long numFilesSkipped = this.engine.getFilesSkipped();
                    long numFilesTransferred = this.engine.getFilesTransferred();

                    // WARNING is accepted when skipped plus transferred files reach the number
                    // requested, at least one file was transferred, and no file ended
                    // unsuccessfully. With 3 requested, 1 skipped and 2 transferred it succeeds;
                    // with 3 skipped and 0 transferred it fails. When the counts suffice but a
                    // file failed, the result is failure without the message below.
                    if ((numFilesSkipped + numFilesTransferred >= numFilesRequestedForUpload) && (numFilesTransferred != 0)) {
                        if (!foundUnsuccessfulFileTransfer) {
                            Logger.info("All the individual files uploaded successfully so this WARNING status will be considered succesful.");
                            wasSuccessful = true;
                        }
                    } else {
                        Logger.error("Not all of the files were uploaded so this WARNING status will be considered a failure.");
                    }
                    break;
                case FAILURE:
                    Logger.info("The status for the upload is FAILURE.");
                    break;
            }
        }

        return wasSuccessful;
    }

    /**
     * Setup the Talveno SDK
     *
     * @param files The files that will be uploaded.
     */
    private void setupTalvenoTransferEngine(List<File> files) throws ConfigurationException {
        // newSettings is called before any other setting on the possibly reused shared engine.
        this.engine.newSettings();

        Logger.info("Talveno TransferEngine build " + this.engine.getBuildNumber());

        // Set the transport pod token as the service data, decrypted if a key and seed are available.
        String decryptedToken = this.transportPodToken();
        // Decryption happens only when both seed and key are non-empty; otherwise the stored token
        // is used as it is, and a decryption error stops setup with a RuntimeException.
        if ( (this.decryptionSeed != null) && (!this.decryptionSeed.isEmpty()) && (this.tokenDecryption != null) &&
                (!this.tokenDecryption.isEmpty())) {
            try {
                decryptedToken = StringEncryptionUtil.desedeDecrypt(this.decryptionSeed + this.tokenDecryption, this.transportPodToken());
            } catch (Throwable t) {
                String msg = "An error occurred while decrypting the token.";
                Logger.error(msg, t);
                throw new RuntimeException(msg, t);
            }
        }

        // Only a less strict diagnostic may proceed without a token.
        if ((decryptedToken == null) && !isLessStrictDiagnostic()) {
            String msg = "The decrypted token cannot be null.";
            Logger.error(msg);
            throw new RuntimeException(msg);
        }

        try {
            // Passing false selects the first server's certificate, and a null or empty supplier
            // value sets a null certificate. Decryption errors stop setup except in a less strict
            // diagnostic, where no certificate is set by this call.
            this.engine.setCertificate(this.certificateWithCorrectFormat(false));
        } catch (StringEncryptionUtil.EncryptionException t) {
            if (!this.isLessStrictDiagnostic()) {
                String msg = "An error occurred while decrypting the certificate.";
                Logger.error(msg, t);
                throw new RuntimeException(msg, t);
            }
        }
        this.engine.setServiceData(decryptedToken);
        this.engine.setMode(TransferMode.SEND);
        this.engine.setTransport(this.transportMode());
        // Registers this instance for callbacks; uploadFiles removes it when the upload ends or
        // when setup fails.
        this.engine.addTransferListener(this);

        // A logging level from TransportProperties overrides the service-provided or default
        // level.
        String loggingLevel = defaultTalvenoLoggingLevel();
        Optional<String> talvenoLoggingLevelOption = TransportProperties.Talveno.loggingLevel();
        if (talvenoLoggingLevelOption.isPresent()) {
            loggingLevel = talvenoLoggingLevelOption.get();

            Logger.extreme("Using the talveno logging level of '" + loggingLevel + "' specified on the command line.");
        }

        this.engine.setLogging(loggingLevel);
        // Only at the INFO level is an extra .info log handler added; its path becomes
        // logFileName, or null if the handler could not be set up.
        if (loggingLevel.equalsIgnoreCase(defaultLoggingLevel)) {
            logFileName = overrideInfoLoggingHandler(this.engine);
        }

        this.engine.setAgentList(this.agentList());
        this.engine.setUser(this.username());
        this.engine.setPassword(this.password().toCharArray());

        // The remote directory is derived from the folder path and the new package name.
        String remoteDir = CoreTransportUtil.remoteFilePath(this.folderPath(), this.newPackageName(), TransportType.Talveno);
        this.engine.setDestination(remoteDir);

        this.engine.setFiles(this.fileListArray(files));
        // Encryption is UNSIGNED when transport encryption is disabled by property, otherwise
        // STRONG.
        this.engine.setEncryption(TransportProperties.disableTransportEncryption() ? Port.SSLMode.UNSIGNED : Port.SSLMode.STRONG);
        this.engine.setUseTcpControlChannel(true);

        // Set the transport-specific parameters
        if (System.getProperty("talvenoTrace") != null) this.engine.setTrace(System.getProperty("talvenoTrace"));
        try {

            // The property must parse to 1, 2 or 3: "2" gives 2, "5" logs a warning and uses 1,
            // and "abc" fails to parse, logs a warning and keeps 1.
            int aggressiveness = TalvenoTransport.AGGRESSIVENESS_DEFAULT;
            String s = System.getProperty("TalvenoUDPAggressiveness");
            if (s != null) {
                s = s.trim();
                if (!s.isEmpty()) {
                    try {
                        aggressiveness = Integer.parseInt(s);
                        if ((aggressiveness < 1) || (aggressiveness > 3)) {
                            Logger.warn("Illegal value specified for TalvenoUDPAggressiveness property: value should be 1, 2 or 3");
                            aggressiveness = TalvenoTransport.AGGRESSIVENESS_DEFAULT;
                        } else {
                            Logger.debug("Overriding Talveno UDP aggressiveness parameter to " + aggressiveness);
                        }
                    } catch (NumberFormatException e) {
                        Logger.warn("Illegal value specified for TalvenoUDPAggressiveness property: value should be 1, 2 or 3");
                    }
                }
            }
            this.engine.setAggressiveness(aggressiveness);
            // The stream count comes from numStreams, which subclasses can override.
            this.engine.setNumberOfStreams(this.numStreams());
        } catch (ConfigurationException ce) {
            Logger.error("An error occurred configuring the transfer.  The upload will not continue.", ce);
            // Rethrown so that uploadFiles abandons the upload.
            throw ce;
        }

        //Set the throttle.  The target rate will be 20% greater than it.
        String throttleString = System.getProperty("k");
        // k=1000 gives 1000/8 = 125 kilobytes, so 125000 bytes per second and a target of 150000.
        // k=64 gives 8000 bytes, raised to the 16000 minimum, with a target of 19200. Integer
        // division drops remainders, so k=12 gives 1000 before the minimum applies. A parse error
        // is logged and leaves the engine's throttle unchanged.
        if ( (throttleString != null) && (!throttleString.trim().isEmpty())) {
            try {
                Long throttle = Long.valueOf(throttleString.trim());
                if (throttle != null) {
                    long kiloBytesPerSecond = throttle / 8;//Convert from kilobits to kilobytes.
                    long bytesPerSecond = kiloBytesPerSecond * 1000;
                    if (bytesPerSecond < TalvenoTransport.minimumThrottle) {
                        Logger.extreme("The specified throttle value, " + bytesPerSecond +
                                " bytes per second, is less than the minimum value.  Using the minumum value.");
                        bytesPerSecond = TalvenoTransport.minimumThrottle;
                    }

                    // The float product is truncated by longValue before it is given to the
                    // engine.
                    Float targetRate = bytesPerSecond * 1.2F;
                    this.engine.setTargetRate(targetRate.longValue());
                    this.engine.setBandwidthThrottle(bytesPerSecond);

                    Logger.extreme("Setting the target rate to " + targetRate.longValue() + " bytes per second.");
                    Logger.extreme("Setting the throttle to " + bytesPerSecond + " bytes per second.");
                }
            } catch (Throwable t) {
                Logger.error("The throttle value could not be converted to a long value representing bytes per second.  " +
                        "Using the default throttle value.", t);
            }
        }

        // Handle Talveno retries
        String talvenoRetries = System.getProperty("talvenoRetries");
        // The value is parsed without trimming, so surrounding spaces make parsing fail and only
        // log an error. Without the property, 3 retries are set only when the engine reports 0, so
        // a reused engine keeps an earlier non-zero count.
        if ( (talvenoRetries != null) && (!talvenoRetries.trim().isEmpty())) {
            try {
                int retryCount = Integer.parseInt(talvenoRetries);
                this.engine.setRetries(retryCount);
            } catch (Throwable t) {
                Logger.error("The talveno retries value of '" + talvenoRetries + "' could not be set.", t);
            }
        } else {
            if (this.engine.getRetries() == 0) {
                this.engine.setRetries(TalvenoTransport.talvenoRetriesDefault);
            }
        }

        // Handle Talveno restarts
        String talvenoRestarts = System.getProperty("talvenoRestarts");
        // Restarts follow the same rules as retries above, with a default of 3.
        if ((talvenoRestarts != null) && (!talvenoRestarts.trim().isEmpty())) {
            try {
                int restartCount = Integer.parseInt(talvenoRestarts);
                this.engine.setRestarts(restartCount);
            } catch (Throwable t) {
                Logger.error("The talveno restarts value of '" + talvenoRestarts + "' could not be set.", t);
            }
        } else {
            if (this.engine.getRestarts() == 0) {
                this.engine.setRestarts(TalvenoTransport.talvenoRestartsDefault);
            }
        }
    }

    /**
     * Signal the transport implementation that it is being aborted.
     */
    public synchronized void abort() {
        // Sets the flag that the polling loop checks and aborts the shared engine, so the next
        // transfer gets a new one.
        this.isStalled = true;
        engineWrapper.abort();
        Logger.debug("Received stalled transfer notification; aborting");
    }

    /**
     * Indicate whether abort has been called.
     *
     * @return boolean true if aborted, false otherwise
     */
    public synchronized boolean isAborted() {
        return this.isStalled;
    }

    /**
     * Marks the transfer failed and aborts the shared engine, zeroing its retries and restarts;
     * exception() calls it when an engine exception counts as a failure.
     */
    synchronized void transferFailed() {
        this.didTransferFail = true;
        engineWrapper.abort();
        Logger.debug("Received failed transfer notification; aborting");
    }

    synchronized boolean didTransferFail() {
        return this.didTransferFail;
    }

    synchronized boolean didAssignmentFail() {
        return this.didAssignmentFail;
    }

    synchronized boolean shouldCancelTransfer() {
        // A stall, a transfer failure or an assignment failure each end the polling loop.
        return this.isAborted() || this.didTransferFail() || this.didAssignmentFail();
    }

    /**
     * The transport mode of the Talveno engine.
     * <p>
     * Either UDP or UDP then TCP.  The default is UDP.
     * </p>
     *
     * @return The transport mode.
     */
    protected Transport transportMode() {
        // The default is UDP
        Transport transport = Transport.UDP;
        // "udp_then_tcp" in any letter case selects UDP_THEN_TCP; any other value, or no value,
        // selects UDP.
        String transportMode = System.getProperty("talveno.transport");
        if ((transportMode != null) && (!transportMode.isEmpty())) {
            if (transportMode.equalsIgnoreCase("udp_then_tcp")) {
                Logger.info("Using Talveno UDP_THEN_TCP transport");
                transport = Transport.UDP_THEN_TCP;
            } else {
                Logger.info("Using Talveno UDP transport");
            }
        } else {
            Logger.info("Using Talveno UDP transport");
        }

        return transport;
    }

    /**
     * Hook for the engine's stream count; here it returns defaultNumStreams, which is 1.
     */
    protected int numStreams() {
        return this.defaultNumStreams();
    }

    protected int defaultNumStreams() {
        return 1;
    }

    /* -----------------------------------------------------------------------
     * TransferListener
     * ----------------------------------------------------------------------- */
    @Override
    public void connectionStatusChange(ConnectionStatus status) {
        Logger.info("The Talveno transfer engine's status is " + status);
        // On CONNECTED the host and port come from the engine's current URL. They are registered
        // with the host tracker under this transport type and counted as a connection attempt, and
        // the host is kept for later exceptions and per-file results.
        if (status == ConnectionStatus.CONNECTED) {
            final TransferInstance instance = this.engine.getTransferInstance();
            final URL url = instance.getUrl();
            final String host = url.getHost();
            this.connectedHost = host;
            // Make sure the connected host is tracked.
            hostTracker.addHost(this.connectedHost, this.transportType, Optional.of(url.getPort()));
            hostTracker.addConnectionAttempt(host);
        }
    }

    @Override
    public void exception(Exception e) {
        // Exceptions are charged to a host only once a connection has been reported; tracker
        // errors are logged and do not stop the rest of the handling.
        if ( null != this.connectedHost ) {
            try {
                this.hostTracker.addException(this.connectedHost, e, this.engine.getBytesTransferred(), this.willRetry);
            } catch (Exception ex) {
                Logger.error("Failed to addException to the host tracker: " + ex.getMessage());
            }
        }

        // Certificate failures are not treated as transfer failures: the rejected certificate is
        // remembered, the flag is set, and uploadFiles tries another certificate once the engine
        // completes.
        if (e instanceof InvalidCertificateException) {
            InvalidCertificateException ice = (InvalidCertificateException)e;
            this.certificateException = ice;
            Logger.info(ice.getMessage());
            final String certificate = this.engine.getCertificate();
            if (null != certificate) this.failedCertificates.add(certificate);
            this.certificateFailed.set(true);
            return;
        }

        // Other exceptions fail the transfer unless a less strict diagnostic lists them as
        // expected; failing aborts the shared engine, which ends the polling loop.
        if (this.shouldFailWithException(e)) {
            if (!this.isLessStrictDiagnostic() && !this.willRetry) {
                Logger.logExceptionWithUnnecessaryError("An error has occurred during the upload.", e);
            } else {
                // Less strict diagnostics and uploads that will be retried log to debug in case it is needed.
                Logger.debug("An error has occurred during the upload.", e);
            }

            this.transferFailed();
        }
    }

    @Override
    public void preTransfer() {
    }

    @Override
    public void statusUpdate(StatusEvent status) {
        final var statusMsg = status.getStatus();
        final var matcher = statusPattern.matcher(statusMsg);
        // The message part is lowercased, so any message starting with "trying" in any case
        // registers the named host with the configured port before a connection succeeds; messages
        // without a protocol and a slash are only logged.
        if (matcher.find()) {
            var msg = matcher.group("msg").toLowerCase();
            var host = matcher.group("host");
            if (msg.startsWith("trying")) {
                hostTracker.addHost(host, this.transportType, Optional.of(this.transportPort));
            }
        }
        Logger.info(statusMsg);
    }

    @Override
    public synchronized void fileHeader(FileTransfer file) {
        // Keeps one entry per file name: earlier entries with the same name are dropped and the
        // new one is appended, so the list holds the engine's latest transfer object for each
        // file.
        if (this.fileTransfers == null) {
            this.fileTransfers = new ArrayList<>();
        } else {
            // Replace any earlier transfer entries for the same file with this one.
            List<FileTransfer> transfersToRemove = new ArrayList<>();
            final ListIterator<FileTransfer> iterator = this.fileTransfers.listIterator(this.fileTransfers.size());
            while (iterator.hasPrevious()) {
                FileTransfer aFileTransfer = iterator.previous();
                if (aFileTransfer.getFileString().equals(file.getFileString())) {
                    transfersToRemove.add(aFileTransfer);
                }
            }
            this.fileTransfers.removeAll(transfersToRemove);
        }

        this.fileTransfers.add(file);
    }

    @Override
    public void preFile(FileTransfer file) {
    }

    @Override
    public void skipFile(FileTransfer file) {
        Logger.info("The file named " + file.getFileString() + " has been skipped because it already exists on the remote server");
        // The whole file size is reported as already sent, from offset 0.
        this.reporter.previouslyTransferred(file.getFile(), 0, file.getSize());
    }

    @Override
    public void filePosition(FileTransfer file, long position) {
        Logger.info("The file named " + file.getFileString() + " was partially uploaded previously.  This upload will start at position " + position + ".");
        TransportUtil.postFileHasBeenPartiallyUploadedNotification(file.getFileString(), position, file.getSize());
        // The resumed position is reported as already sent, so progress counts from there.
        this.reporter.previouslyTransferred(file.getFile(), 0, position);
        // Each progress callback signals activity to ProgressMonitor and rechecks pod assignment,
        // which may call the web service.
        ProgressMonitor.heartbeat(this);
        this.bailIfPodAssignmentFails();
    }

    @Override
    public void fileProgress(FileTransfer file, long bytesSent) {
        // Records the bytes sent with the reporter, then signals activity and rechecks assignment,
        // as filePosition does.
        this.reporter.chunkWritten(file.getFile(), 0, bytesSent);
        ProgressMonitor.heartbeat(this);
        this.bailIfPodAssignmentFails();
    }

    @Override
    public void postFile(FileTransfer file) {
        String filename = file.getFileString();
        switch (file.getState()) {
            case TRANSFERRED:
                Logger.extreme("The status for the file, " + filename + ", is TRANSFERRED.");
                // Only a TRANSFERRED file posts a success notification and rechecks pod
                // assignment; every other state is only logged.
                TransportUtil.postFileUploadSucceededNotification(this.itmsPackage, file.getFile());
                this.bailIfPodAssignmentFails();
                break;
            case SKIPPED_EXISTS:
                Logger.extreme("The status for the file, " + filename + ", is SKIPPED_EXISTS.");
                break;
            case PENDING:
                Logger.extreme("The status for the file, " + filename + ", is PENDING.");
                break;
            case SKIPPED_DENIED:
                Logger.extreme("The status for the file, " + filename + ", is SKIPPED_DENIED.");
                break;
            case ERROR:
                Logger.extreme("The status for the file, " + filename + ", is ERROR.");
                break;
        }
    }

    @Override
    public void postTransfer(CompletionStatus status) {
        // Stops the reporter when the engine finishes; uploadFiles checks isStopped before
        // stopping it again.
        if ( !this.reporter.isStopped() ) this.reporter.stop();
    }


    /* -----------------------------------------------------------------------
     *  Utilities
     * ----------------------------------------------------------------------- */
    /** Re-routes the INFO output of Talveno's logger to an additional ".info" file next to the engine's log file,
     *  using the formatter, filter and level of the engine's existing file handler.
     *
     *  Returns the path name that the file logger is pointing at, or null if it could not be set up.
     */
    private String overrideInfoLoggingHandler(TransferEngine engine) {
        try {
            // The logger name joins the engine class's package, the engine's log instance and,
            // after a dot, the simple class name; with log instance 7 that is
            // "com.talveno.interactivetransfer.engine7.TransferEngine".
            String logger = engine.getClass().getPackage().getName() + engine.getLogInstance() + "." + engine.getClass().getSimpleName();
            java.util.logging.Logger jLogger = java.util.logging.Logger.getLogger(logger);

            if(jLogger != null) {
                Handler[] handlers = jLogger.getHandlers();
                //fall back to the parent's handlers if this logger has none.
                if ((handlers == null || handlers.length == 0) && jLogger.getParent() != null) {
                    handlers = jLogger.getParent().getHandlers();
                }

                if (handlers != null) {
                    FileHandler oldFileHandler = null;
                    // The first FileHandler found supplies the formatter, filter and level to
                    // copy; without one nothing changes and null is returned.
                    for (Handler handler : handlers) {
                        if (handler instanceof FileHandler) {
                            oldFileHandler = (FileHandler) handler;
                            break;
                        }
                    }

                    if (oldFileHandler != null) {
                        try {
                            //now create a  new file name + ".info" which is identical to the ".log"
                            String newPath = engine.getLocalLogfile()+".info";
                            File newPathFile = new File(newPath);
                            // The .info file is registered for deletion when the JVM exits.
                            newPathFile.deleteOnExit();
                            FileOutputStream stream = new FileOutputStream(newPath);
                            StreamHandler newStreamHandler = new StreamHandler(stream,oldFileHandler.getFormatter()){
                                //Output this outright as it is written. without the need to await a flush opertion from other loggers
                                @Override
                                public synchronized void publish(LogRecord record) {
                                    super.publish(record);
                                    flush();
                                }
                            };
                            newStreamHandler.setFilter(oldFileHandler.getFilter());
                            newStreamHandler.setLevel(oldFileHandler.getLevel());
                            jLogger.addHandler(newStreamHandler);
                            return newPath;
                        } catch (FileNotFoundException e) {
                            Logger.debug("Failed to override log file: "+e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e){
            // Any other failure is logged at debug and null is returned, so setup continues
            // without the extra log.
            Logger.debug("Failed to set Talveno logging: "+e.getMessage());
        }
        return null;
    }

    public void releaseResourcesPriorToFinalization() {
        // Runs only when the engine is not already aborted, since an aborted engine is released by
        // the wrapper. After release, the wrapper's reference is cleared, under the wrapper's
        // monitor like its synchronized methods, if it still points at this engine, so the next
        // request builds a new one.
        if (this.engine != null && !engineWrapper.isAborted()) {
            try {
                this.engine.cancelTransfer();
                this.engine.release();
                synchronized (engineWrapper) {
                    if (engineWrapper.wrappedEngine == this.engine) engineWrapper.wrappedEngine = null;
                }
            } catch (Exception ex) {
                Logger.logUnnecessaryError("Error cleaning up Talveno resources", ex);
                // If cleanup fails the wrapper is aborted, so the engine is released and replaced
                // on the next request.
                engineWrapper.abort();
            }
        }
    }

    public void setPodAssignmentInvocation(WebServiceInvoker.Invocation<Map<String, Object>> invocation) {
        this.podAssignmentInvocation = invocation;
    }

    /**
     * Marks the upload as failed if pod assignment fails.
     */
    private synchronized void bailIfPodAssignmentFails() {
        // Aborts once assignedToUpload returns false and the attempt counter has passed three. The
        // counter grows only while no answer is stored, so a stored false answer does not by
        // itself cause an abort.
        if (!assignedToUpload() && this.assignmentAttempts.get() > TalvenoTransport.maxAssignmentAttempts) {
            this.didAssignmentFail = true;
            engineWrapper.abort();
        }
    }

    /**
     * Asks the web service to assign the upload to the transport pod, at most
     * maxAssignmentAttempts times. Once known, the result is kept.
     */
    private synchronized boolean assignedToUpload() {
        // Diagnostics and test uploads count as assigned without calling the service.
        if (this.isDiagnostic) return true;
        if (this.isTestUpload) return true;
        if (this.podAssigned != null) return this.podAssigned;
        // Each call without a stored answer uses up one attempt, counted before the invocation;
        // the fourth and later such calls return false at once.
        if (assignmentAttempts.incrementAndGet() > TalvenoTransport.maxAssignmentAttempts) return false;

        try {
            // Invokes the pod-assignment service with retry; a null answer or one holding a SOAP
            // error is stored as false, and later calls return the stored answer without invoking
            // again.
            Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(podAssignmentInvocation);
            this.podAssigned = (returnValue != null) && !WebServiceUtil.doesContainSOAPError(returnValue);
            return this.podAssigned;
        } catch (DataCentersExhaustedException dcx) {
            // Errors leave the answer unknown, so a later call may try again while attempts
            // remain.
            Logger.error("Could not assign to the transport pod. " + dcx.getMessage());
        } catch (RuntimeException rx) {
            Logger.error("Could not assign to the transport pod, will try again.", rx);
        }
        return false;
    }

    /* -----------------------------------------------------------------------
     *  File Upload Diagnostic
     * ----------------------------------------------------------------------- */
    @Override
    public boolean performDiagnostic(boolean strict) {
        // The caller's less strict setting is saved here and restored in finally, where
        // isDiagnostic is also cleared.
        boolean savedIsLessStrictDiagnostic = this.isLessStrictDiagnostic();
        try {
            this.setLessStrictDiagnostic(!strict);
            this.isDiagnostic = true;
            // The host list is copied because strict mode replaces serverNames with one host at a
            // time; with no server names the loop does not run and the result is true.
            List<String> allHosts = new ArrayList<>(this.serverNames());
            boolean returnValue = true;
            for (String host : allHosts) {
                // Perform the diagnostic against individual Talveno hosts.
                if (strict) this.setServerNames(Arrays.asList(host));

                File tempFile = null;
                File tempDir = null;
                FileOutputStream tempFileOut = null;

                try {
                    // The diagnostic file's content comes from the diagnosticText property,
                    // defaulting to "hello world".
                    String diagnosticFileText = System.getProperty("diagnosticText", "hello world");
                    // A temporary file is created only to get a unique path and then deleted;
                    // replacing the first "diagnostic" in that path with "dir" names a directory
                    // that is created to hold the real diagnostic file.
                    tempFile = File.createTempFile(UUID.randomUUID().toString(), "diagnostic");
                    tempFile.delete();
                    tempDir = new File(tempFile.getAbsolutePath().replaceFirst("diagnostic", "dir"));
                    tempDir.mkdirs();

                    File diagnosticFile = File.createTempFile(UUID.randomUUID().toString(), "-talveno.txt", tempDir);
                    tempFile = diagnosticFile;
                    tempFileOut = new FileOutputStream(tempFile);
                    IOUtils.write(diagnosticFileText, tempFileOut, StandardCharsets.UTF_8);

                    // Each host gets the wrapper's current engine, which is a fresh one if the
                    // previous attempt aborted it.
                    this.engine = engineWrapper.getTransferEngineForNewTransfer();
                    CoreTransportUtil.splitDiagnosticPath(this.diagnosticPath, this);

                    // One failing host makes the whole diagnostic fail, but in strict mode the
                    // remaining hosts are still tried.
                    if (!this.uploadFiles(Arrays.asList(tempFile))) {
                        returnValue = false;
                    }

                    // For unstrict diagnostic, we only want to attempt the first host from the server list.
                    if (!strict) break;
                    else {
                        // Between strict hosts a started reporter is replaced so that each host
                        // gets its own report.
                        if (this.reporter.isStarted()) {
                            if (!this.reporter.isStopped()) this.reporter.stop();
                            this.setTransportPackageReporter(new PackageProgressReporter());
                        }
                    }

                } finally {
                    if (tempFileOut != null) {
                        try {
                            tempFileOut.close();
                        } catch (IOException e) {
                            Logger.error("problem closing temp file", e);
                        }
                    }

                    // Cleanup runs per host: the stream is closed, then the file and its directory
                    // are deleted, with deletion at exit as the fallback.
                    if ((tempFile != null) && tempFile.exists()) {
                        if (!tempFile.delete()) {
                            // If the temp file could not be deleted, try at exit.
                            tempFile.deleteOnExit();
                        }
                    }

                    if ((tempDir != null) && tempDir.exists()) {
                        if (!tempDir.delete()) {
                            // If the temp directory could not be deleted here, try at exit.
                            tempDir.deleteOnExit();
                        }
                    }
                }

            }

            return returnValue;
        } catch (TransportStalledException tse) {
            Logger.logUnnecessaryError("Unable to perform diagnostic", tse);
        } catch (IOException ioe) {
            String message = "Unable to create temp file for diagnostic. Please check that there is free space on the " +
                    "hard drive where the temporary directory is located.";
            if (OperatingSystemUtil.isOSLinux()) {
                message = "Unable to create temp file for diagnostic. Please check that there is free space on the " +
                        "hard drive where /tmp is located. Please also check that there aren't an excessive amount of " +
                        "directories (more than 32000) in the /tmp folder.";
            }
            Logger.error(message, ioe);
        } catch (Exception e) {
            Logger.logUnnecessaryError("Unable to perform diagnostic", e);
        } finally {
            this.isDiagnostic = false;
            this.setLessStrictDiagnostic(savedIsLessStrictDiagnostic);
        }

        // Reached only when an exception ended the diagnostic; the result then comes from the
        // unauthenticated diagnostic for this transport type.
        return TransportUtil.performUnauthenticatedDiagnostic(TransportType.Talveno, strict);
    }

    /**
     * Checks to see if there was an exception that was expected and said to be un-actionable.
     *
     * @return true if the diagnostic should fail; false otherwise.
     */
    private boolean shouldFailWithException(Throwable t) {
        // Outside a less strict diagnostic every exception fails. Otherwise the cause chain is
        // walked from the outermost exception: a class name in the success list returns false,
        // checked before the fail list, which returns true, and no match returns true. A
        // RuntimeException caused by ConnectException fails, while one caused by
        // RemoteAgentException does not.
        if (this.isLessStrictDiagnostic()) {
            List<String> failExceptions = this.diagnosticFailExceptions();
            List<String> successExceptions = this.diagnosticSuccessExceptions();

            Throwable ex = t;
            while (ex != null) {
                if (successExceptions.contains(ex.getClass().getName())) {
                    return false;
                } else if (failExceptions.contains(ex.getClass().getName())) {
                    return true;
                }

                ex = ex.getCause();
            }
        } else {
            return true;
        }

        return true;
    }

    private List<String> diagnosticSuccessExceptions() {
        // Comma-separated class names from the diagnosticSuccessExceptions property, or by default
        // the certificate-path builder exception and RemoteAgentException. Entries are not
        // trimmed, so "a, b" yields " b", which matches no class name, and names must match
        // exactly, so subclasses do not count.
        String exceptions =
                System.getProperty("diagnosticSuccessExceptions", "sun.security.provider.certpath.SunCertPathBuilderException," + RemoteAgentException.class.getName());
        String[] exceptionList = exceptions.split(",");
        return Arrays.asList(exceptionList);
    }

    private List<String> diagnosticFailExceptions() {
        // Same format as the success list; the default is ConnectException and
        // UnknownHostException.
        String exceptions =
                System.getProperty("diagnosticFailExceptions", ConnectException.class.getName() + "," + UnknownHostException.class.getName());
        String[] exceptionList = exceptions.split(",");
        return Arrays.asList(exceptionList);
    }

    public void setDiagnosticPath(String diagnosticPath) {
        this.diagnosticPath = diagnosticPath;
    }

    /**
     * Capabilities reported through TransportCharacteristics are fixed: chainable, no chunking,
     * and throttling, which setup applies from the k property.
     */
    public boolean isChainable() {
        return true;
    }

    public boolean isChunkingEnabled() {
        return false;
    }

    public boolean isThrottleCapable() {
        return true;
    }
}
