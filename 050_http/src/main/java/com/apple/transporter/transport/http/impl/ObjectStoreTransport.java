/*
 * Uploads files to an object store by using an uploader from the injected factory, behind the
 * generic transport interface. Three entry points, uploadFile, uploadPackage and
 * performDiagnostic, each build an HttpPackageContext from the new package name and a parent
 * folder. Each then adds its files and calls transmitFilesForRequest. That method opens a
 * per-package log file and runs privateTransmitFilesForRequest, which performs the upload and
 * shuts down both executors. Many interface setters drop their value. The package, name, CPU
 * token, flags, reporter and host tracker are kept in fields and read during an upload. The new
 * package name must be set before any upload. The reporter and logging tool are used without null
 * checks.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.concurrent.RateLimitedThreadPoolExecutor;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.transport.CertificateSupplier;
import com.apple.transporter.core.transport.ServerConnectionException;
import com.apple.transporter.core.transport.TransportCharacteristics;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.TransportReturnValue;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportWebService;
import com.apple.transporter.core.transport.TransportableFile;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.reservations.ReservationTrackingFile;
import com.apple.transporter.core.transport.util.CoreTransportUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceMethodInvoker;
import com.apple.transporter.log4j2.Log4J2ConfigurationTool;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpUploader;
import com.apple.transporter.transport.http.api.HttpUploaderFactory;
import com.apple.transporter.transport.http.ws.JsonRpcReservationService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.osgi.framework.Version;

/**
 * The primary entry point for the object store based upload mechanism.
 */
public class ObjectStoreTransport
        implements TransportInterface, TransportCharacteristics, TransportLogger, AutoCloseable {

    /**
     * Supplies the upload executor once at construction and a fresh uploader for each
     * transmission.
     */
    private final HttpUploaderFactory uploaderSupplier;
    /**
     * Passed into every HttpPackageContext. Shutting it down and awaiting termination after an
     * upload is how the transport waits for reservation commits to finish.
     */
    private final ExecutorService webServiceExecutorService;
    private final RateLimitedThreadPoolExecutor uploadExecutor;

    private Log4J2ConfigurationTool log4J2ConfigurationTool;
    private WebServiceMethodInvoker webServiceMethodInvoker;

    private TransportablePackage itmsPackage;
    private String newPackageName;
    /**
     * The CPU token is returned by getCpuToken and is also passed to the reservation tracking file
     * lookup in uploadPackage.
     */
    private String token;
    /**
     * Absolute path of the temporary log file of the latest transmission.
     */
    private String transportLogFileName;
    /**
     * Set from the package's test flag in uploadPackage and forced to true during
     * performDiagnostic. It is handed to each HttpPackageContext, and when true, uploadPackage
     * skips the tracking file.
     */
    private boolean isDiagnostic = false;
    private boolean isRetry = false;
    private boolean resumeFlag = false;
    /**
     * Taken from the reporter at the end of each transmission and null until then.
     */
    private Duration transferDuration;

    private final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger();
    /**
     * Per-package file logger. It is null until the first transmission, so TRANSPORT messages are
     * dropped before then.
     */
    private org.apache.logging.log4j.Logger transportLogger;
    private String defaultLoggingLevel;

    private TransportType transportType;
    private Version transportVersion;

    private TransportHostTracker hostTracker;
    private TransportPackageReporter reporter;

    /**
     * The web service executor is created once here, so every transmission on this instance shares
     * it and the upload executor.
     */
    public ObjectStoreTransport(HttpUploaderFactory uploaderSupplier) {
        this.uploaderSupplier = uploaderSupplier;
        this.uploadExecutor = uploaderSupplier.getExecutor();
        this.webServiceExecutorService = HttpUploader.makeWebServiceExecutor();
    }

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

    void setLog4J2ConfigurationTool(Log4J2ConfigurationTool log4J2ConfigurationTool) {
        this.log4J2ConfigurationTool = log4J2ConfigurationTool;
    }

    void setWebServiceInvoker(WebServiceMethodInvoker webServiceMethodInvoker) {
        this.webServiceMethodInvoker = webServiceMethodInvoker;
    }

    /**
     * Fixed capabilities: not chainable and no chunking, but able to throttle.
     */
    @Override
    public boolean isChainable() {
        return false;
    }

    @Override
    public boolean isChunkingEnabled() {
        return false;
    }

    @Override
    public boolean isThrottleCapable() {
        return true;
    }

    @Override
    public String folderPath() {
        return null;
    }

    @Override
    public boolean isRetry() {
        return this.isRetry;
    }

    @Override
    public TransportablePackage itmsPackage() {
        return this.itmsPackage;
    }

    /**
     * Each upload path calls this before it builds a context, so an unset name fails with
     * IllegalStateException before any work starts.
     */
    @Override
    public String newPackageName() {
        if (null == this.newPackageName) {
            throw new IllegalStateException("newPackageName must be set.");
        }
        return this.newPackageName;
    }

    /**
     * Clears the diagnostic flag and the package name, then shuts down each executor that is still
     * running. For the web service executor, shutdown lets queued tasks run but does not wait for
     * them.
     */
    @Override
    public void close() {
        this.isDiagnostic = false;
        this.newPackageName = null;

        if (!this.webServiceExecutorService.isShutdown()) {
            this.webServiceExecutorService.shutdown();
        }

        if (!this.uploadExecutor.isShutdown()) {
            this.uploadExecutor.shutdown();
        }
    }

    @Override
    public void releaseResourcesPriorToFinalization() {
        this.close();
    }

    @Override
    public boolean resumeFlag() {
        return this.resumeFlag;
    }

    @Override
    public List<String> serverNames() {
        return Collections.emptyList();
    }

    @Override
    public void setCertificateSupplier(CertificateSupplier value) {
        //just drop
    }

    @Override
    public void setDecryptionKey(String value) {
        //just drop
    }

    @Override
    public void setDefaultLoggingLevel(String value) {
        this.defaultLoggingLevel = value;
    }

    @Override
    public void setDiagnosticPath(String value) {
        //just drop
    }

    @Override
    public void setFolderPath(String value) {
        //just drop
    }

    @Override
    public void setItmsPackage(TransportablePackage value) {
        this.itmsPackage = value;
    }

    @Override
    public void setNewPackageName(String value) {
        this.newPackageName = value;
    }

    @Override
    public void setPassword(String value) {
        //just drop
    }

    @Override
    public void setPodAssignmentInvocation(WebServiceInvoker.Invocation<Map<String, Object>> value) {
        //just drop
    }

    @Override
    public void setResumeFlag(boolean value) {
        this.resumeFlag = value;
    }

    @Override
    public void setIsRetry(boolean value) {
        this.isRetry = value;
    }

    @Override
    public void setServerNames(List<String> value) {
        //just drop
    }

    @Override
    public void setSharedDecryptionSeed(String value) {
        //just drop
    }

    @Override
    public void setCpuToken(String value) {
        this.token = value;
    }

    @Override
    public Optional<String> getCpuToken() {
        return Optional.ofNullable(this.token);
    }

    @Override
    public void setTransportArea(String value) {
        //just drop
    }

    @Override
    public void setTransportPort(int value) {
        //just drop
    }

    @Override
    public void setTransportWebService(TransportWebService value) {
        //just drop
    }

    @Override
    public void setTransportPodToken(String value) {
        //just drop
    }

    @Override
    public void setUsername(String value) {
        //just drop
    }

    /**
     * Null until a transmission has finished. Otherwise it is the reporter's duration in
     * milliseconds; for example, 2.5 seconds gives 2500.
     */
    @Override
    public Long transferTimeInMilliseconds() {
        if (null == this.transferDuration) {
            return null;
        }

        return this.transferDuration.toMillis();
    }

    @Override
    public String transportArea() {
        return null;
    }

    @Override
    public String transportLogFileName() {
        return this.transportLogFileName;
    }

    /**
     * Always 443, the HTTPS port; setTransportPort ignores its value.
     */
    @Override
    public int transportPort() {
        return 443;
    }

    /**
     * Uploads one file on its own, as generic binary data. A missing path or a directory throws
     * IllegalArgumentException before anything is sent. Any exception from the upload itself,
     * including an unset package name, is logged and reported as a failure.
     */
    @Override
    public TransportReturnValue uploadFile(String filePathString, TransportWebService transportWebService)
            throws ServerConnectionException {
        Path filePath = Paths.get(filePathString);
        if (!Files.exists(filePath)) {
            throw new IllegalArgumentException("File does not exist. [" + filePathString + "]");
        }

        if (Files.isDirectory(filePath)) {
            throw new IllegalArgumentException(filePathString + " is a directory.");
        }

        // The file's parent folder becomes the context's base path. Try-with-resources closes the
        // context even when the upload throws.
        try (HttpPackageContext httpContext = new HttpPackageContext(this.newPackageName(), filePath.getParent(),
                this.isDiagnostic, this.webServiceExecutorService)) {

            FileWrapper fileWrapper = new FileWrapper(filePath);
            fileWrapper.setContentType("application/octet-stream");
            fileWrapper.setUti("public.data");
            httpContext.addFile(fileWrapper);

            boolean wasSuccessful = this.transmitFilesForRequest(httpContext);
            return CoreTransportUtil.transportReturnValue(wasSuccessful, false, this);
        } catch (Exception ex) {
            com.apple.transporter.core.log.Logger.error(ex.getMessage(), ex);
        }

        // Reached only after an exception has been caught above.
        return CoreTransportUtil.transportReturnValue(false, false, this);
    }

    @Override
    public TransportReturnValue uploadPackage(boolean willRetry) throws ServerConnectionException {

        //Jenga
        long pauseForJenga = Long.getLong("jengaPauseSeconds", 0L);
        // The system property jengaPauseSeconds, default 0, delays the upload; for example, 3
        // sleeps for 3000 ms. An interrupt ends the pause early and is swallowed.
        if (pauseForJenga > 0L) {
            this.info(LogDest.ROOT, "Pausing {} seconds for jenga.", pauseForJenga);
            try {
                Thread.sleep(1000L * pauseForJenga);
            } catch (InterruptedException ignore) {
            }
        }
        // End Jenga

        TransportablePackage transportablePackage = this.itmsPackage();
        List<TransportableFile> filesToUpload = transportablePackage.getRequestedTransportableFiles();
        // The diagnostic flag follows the package's test flag, which decides below whether a
        // tracking file is required.
        this.isDiagnostic = transportablePackage.isTestPackage();

        // An empty request counts as a success without contacting the server.
        if (filesToUpload.isEmpty()) {
            this.info(LogDest.ALL, "No files need to be uploaded in the package: {}", this.itmsPackage().packageName());
            return CoreTransportUtil.transportReturnValue(true, false, this);
        }

        // Only the first file's parent folder is used as the context base path; the folders of the
        // other files are not consulted.
        Path parentPath = filesToUpload.get(0).getFile().toPath().getParent();
        try (HttpPackageContext httpContext = new HttpPackageContext(this.newPackageName(), parentPath,
                this.isDiagnostic, this.webServiceExecutorService)) {

            // Packages that are not test packages need a reservation tracking file under the local
            // config home. It is found or created from the transport name, the CPU token and
            // "MD5". If that fails, the upload returns failure before any file is added.
            if (!this.isDiagnostic) {
                //  We need to set up the upload tracking file.
                Path trackingFileRootPath = CoreFileUtil.localConfigHome().toPath().resolve("upload-tracking-files");

                try {
                    final Optional<ReservationTrackingFile> rtf = ReservationTrackingFile.findOrCreate(
                            trackingFileRootPath, "ObjectStoreTransport", token, "MD5");
                    httpContext.setReservationTrackingFile(rtf.orElseThrow(
                            () -> new IllegalStateException("Could not create the reservation tracking file.")));
                } catch (Exception ex) {
                    this.error(LogDest.ALL,
                            "An error occurred while trying to create the upload tracking file. msg: " + ex.getMessage());
                    return CoreTransportUtil.transportReturnValue(false, false, this);
                }
            }

            for (TransportableFile txFile : filesToUpload) {
                File file = txFile.getFile();
                FileWrapper fileWrapper = new FileWrapper(file.toPath());
                httpContext.addFile(fileWrapper);
            }

            boolean result = this.transmitFilesForRequest(httpContext);
            return CoreTransportUtil.transportReturnValue(result, false, this);
        } catch (Throwable t) {
            this.error(LogDest.ALL, "An error occurred while getting the files to upload.", t);
            return CoreTransportUtil.transportReturnValue(false, false, this);
        }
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
     * Uploads a generated text file under a fresh random package name. The new name stays set
     * afterwards. Any exception gives false, and the finally block clears the diagnostic flag on
     * every path.
     */
    @Override
    public boolean performDiagnostic(boolean strict) {

        boolean result;

        try {
            this.isDiagnostic = true;

            Pair<String, FileWrapper> diagnostic = this.createDiagnosticPackage();
            this.setNewPackageName(diagnostic.left);

            FileWrapper fileWrapper = diagnostic.right;
            try (HttpPackageContext httpContext = new HttpPackageContext(this.newPackageName(), fileWrapper.getPath().getParent(),
                    this.isDiagnostic, this.webServiceExecutorService)) {

                httpContext.addFile(fileWrapper);
                result = this.transmitFilesForRequest(httpContext);
            }
        } catch (Exception ex) {
            com.apple.transporter.core.log.Logger.error(ex.getMessage(), ex);
            return false;
        } finally {
            this.isDiagnostic = false; //  Do NOT want to leave this set
        }

        return result;
    }

    //  Routes the upload's log output to a temporary per-package log file while it runs.
    protected boolean transmitFilesForRequest(HttpPackageContext packageContext) throws IOException {
        // The package name serves as both the temp file prefix and the logger name.
        // Files.createTempFile throws IllegalArgumentException when it cannot build a file name
        // from a prefix, for example one that contains a path separator, so a random UUID prefix
        // is the fallback.
        String loggerName = this.newPackageName();
        try {
            File logFile;
            try {
                logFile = Files.createTempFile(loggerName, ".log").toFile();
            } catch (IllegalArgumentException iax) {
                String prefix = UUID.randomUUID().toString();
                logFile = Files.createTempFile(prefix, ".log").toFile();
            }

            // The log file is deleted when the JVM exits. Its path is exposed through
            // transportLogFileName.
            logFile.deleteOnExit();
            this.transportLogFileName = logFile.getAbsolutePath();
            // The file logger logs at INFO level. The finally block removes it by name even when
            // the upload throws.
            this.transportLogger = this.log4J2ConfigurationTool.addFileLogger(logFile, loggerName, Optional.empty(),
                    Level.INFO, true);

            this.info(LogDest.ROOT, "Setting transport log file: {}", this.transportLogFileName);

            return this.privateTransmitFilesForRequest(packageContext);
        } finally {
            this.log4J2ConfigurationTool.removeLogger(loggerName, Optional.empty());
        }
    }

    /**
     * Wires a new JSON-RPC reservation service, this transport as logger, the reporter and the
     * host tracker into both the context and a fresh uploader. It then runs the upload and drains
     * both executors, waiting up to five minutes for each. It returns the uploader's result. Any
     * exception, including one from closing the uploader, yields false.
     */
    private boolean privateTransmitFilesForRequest(HttpPackageContext packageContext) throws IOException {
        if (packageContext.isRestart()) {
            this.info(LogDest.ALL, "Re-starting upload for packageName: {}", this.newPackageName());
        } else {
            this.info(LogDest.ALL, "Starting upload for packageName: {}", this.newPackageName());
        }

        this.uploadExecutor.configInfo()
                .ifPresent(info -> this.info(LogDest.ALL, "Thread Pool Configuration: {}", info));

        // Declared outside the try so the finally block can report throughput. It stays null if
        // getUploader throws.
        ThroughputMonitor throughputMonitor = null;
        JsonRpcReservationService reservationService = new JsonRpcReservationService(this.webServiceMethodInvoker, this,
                this.getTransportTypeHeader());

        boolean result;
        try (HttpUploader uploader = this.uploaderSupplier.getUploader()) {
            uploader.setExecutor(this.uploadExecutor);
            throughputMonitor = uploader.getThroughputMonitor();

            packageContext.setReservationService(reservationService);
            packageContext.setTransportLogger(this);
            packageContext.setTransportPackageReporter(this.reporter);
            packageContext.setTransportHostTracker(this.hostTracker);

            uploader.setTransportLogger(this);
            uploader.setTransportPackageReporter(this.reporter);
            uploader.setTransportHostTracker(this.hostTracker);

            boolean wasSuccessful = uploader.upload(packageContext);

            try {
                // Shutting down and waiting lets queued upload tasks finish before the commits are
                // awaited. An interrupt ends the wait early and is swallowed.
                this.uploadExecutor.shutdown();
                this.uploadExecutor.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException ignore) {
            }

            this.info(LogDest.ALL, "Waiting on reservation commit(s) to finish.");

            // This message task is queued before shutdown, so the executor still runs it. Tasks
            // submitted after shutdown would be rejected.
            this.webServiceExecutorService.execute(
                    () -> this.info(LogDest.ALL, "All reservation commit(s) finished."));

            try {
                this.webServiceExecutorService.shutdown();
                this.webServiceExecutorService.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException ignore) {
            }

            // The result is assigned only after both executors have been drained, so the caller
            // sees it after the commits have been awaited.
            result = wasSuccessful;
        } catch (Exception ex) {
            com.apple.transporter.core.log.Logger.error("Exception occurred while processing close of HttpClientUploader", ex);
            return false;
        } finally {
            // Runs on every path. The reporter may log, the transfer duration is recorded, and a
            // throughput line is logged when a monitor was obtained.
            this.reporter.logIfNecessary();
            this.transferDuration = this.reporter.transferDuration();

            Optional.ofNullable(throughputMonitor)
                    .map(tpm -> tpm.throughputString(this.transferDuration))
                    .ifPresent(msg -> this.info(LogDest.ALL, msg));
        }

        return result;
    }

    /**
     * Routes a message by destination. TRANSPORT goes only to the per-package file logger, ROOT
     * only to the class logger, and ALL to both. The file logger is skipped while it is still
     * null.
     */
    @Override
    public void log(LogDest dest, Level level, String msg, final Object... objects) {
        switch (dest) {
            case TRANSPORT:
                if (null != this.transportLogger) {
                    this.transportLogger.log(level, msg, objects);
                }
                break;
            case ROOT:
                this.logger.log(level, msg, objects);
                break;
            case ALL:
                if (null != this.transportLogger) {
                    this.transportLogger.log(level, msg, objects);
                }
                this.logger.log(level, msg, objects);
                break;
        }
    }

    /**
     * The name is the prefix, the current UTC time in yyyyMMddHHmmss-SSS form, a dash, a random
     * number from 0 to 9999, and .itmsp, so two diagnostics within the same millisecond still
     * differ in most cases.
     */
    private String createDiagnosticPackageName(@Nonnull SecureRandom secureRandom) {
        return "http-transport-diagnostic-"
                + DateTimeFormatter.ofPattern("yyyyMMddHHmmss-SSS").format(ZonedDateTime.now(ZoneId.of("UTC"))) + "-"
                + secureRandom.nextInt(10000) + ".itmsp";
    }

    /**
     * Writes a temporary text file in which a three-line block (package name, file path, fixed
     * text) is repeated between 3 and 14 times. nextInt(15) gives 0 to 14, and Math.max raises
     * values below 3 to 3; for example, 1 gives 3 and 9 gives 9.
     */
    private Pair<String, FileWrapper> createDiagnosticPackage() throws IOException {
        SecureRandom secureRandom = new SecureRandom();
        String packageName = this.createDiagnosticPackageName(secureRandom);

        Path filePath = Files.createTempFile("http-transport-diagnostic-", ".txt");
        String content = ("NewPackageName: " + packageName + "\n"
                + "File: " + filePath.toAbsolutePath() + "\n"
                + "Diagnostic test data." + "\n").repeat(Math.max(3, secureRandom.nextInt(15)));
        // TRUNCATE_EXISTING overwrites the empty file that createTempFile made, and the file is
        // set for deletion when the JVM exits.
        Files.writeString(filePath, content, StandardOpenOption.TRUNCATE_EXISTING);
        filePath.toFile().deleteOnExit();

        FileWrapper wrapper = new FileWrapper(filePath);
        // Tagged as plain text, unlike uploadFile, which tags its file as generic binary data.
        wrapper.setContentType("text/plain");
        wrapper.setUti("public.plain-text");

        return Pair.of(packageName, wrapper);
    }
}
