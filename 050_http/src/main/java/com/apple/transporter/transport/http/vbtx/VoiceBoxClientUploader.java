/*
 * Runs an external upload command-line tool for a package and turns its standard-error log into
 * log output, progress reports and throughput updates. upload needs the package reporter and
 * transport logger set beforehand. It then resets the throughput monitor, starts the package on
 * the reporter, builds one ExecutionContext per reservation operation and hands off to _upload,
 * stopping the reporter on every exit path. _upload writes the operations to a temporary JSON
 * file, launches the tool on it, feeds every stderr line through processLogLine, waits for exit
 * and reports success by a zero exit code.
 */
package com.apple.transporter.transport.http.vbtx;

import static com.apple.transporter.core.transport.log.TransportLogger.LogDest.ALL;

import com.apple.transporter.core.api.ThroughputMonitor;
import com.apple.transporter.core.concurrent.RateLimitedThreadPoolExecutor;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.ServiceException;
import com.apple.transporter.transport.http.HTTPTransportProperties;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpReservation;
import com.apple.transporter.transport.http.api.HttpReservationService;
import com.apple.transporter.transport.http.api.HttpUploader;
import com.apple.transporter.transport.http.api.PartOutcomeTracker;
import com.apple.transporter.transport.http.impl.ExecutionContext;
import com.apple.transporter.transport.http.vbtx.Messages.PartComplete;
import com.apple.transporter.transport.http.vbtx.Messages.PartFailure;
import com.apple.transporter.transport.http.vbtx.Messages.PartProgress;
import com.apple.transporter.transport.http.vbtx.Messages.PartRetry;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;

/**
 * Registered as an OSGi declarative services component under the name vbtx.http.uploader.
 */
@Component(name = "vbtx.http.uploader")
public class VoiceBoxClientUploader implements HttpUploader {

    /**
     * Reluctant match from "notice" to the first "] ", e.g. "notice[7] part-progress: {...}"
     * matches "notice[7] ". processNotice then strips that many characters from the front of the
     * line.
     */
    private final static Pattern NOTICE_PATTERN = Pattern.compile("notice(.*?]) ");

    private final ObjectMapper jsonMapper;

    /**
     * Read once at construction; when on, every notice line is also logged raw at debug level.
     */
    private final boolean trace = HTTPTransportProperties.trace();

    private final int maxConnections;

    private final ThroughputMonitor throughputMonitor;

    /**
     * Assigned by upload before the tool starts. The part-complete, part-failed and metrics
     * handlers require it to be non-null, and _upload reads it after the tool exits to log the
     * exceptions collected on each context.
     */
    private List<ExecutionContext> executionContexts;

    private PartOutcomeTracker partOutcomeTracker;

    private HttpReservationService reservationService;

    private TransportLogger transportLogger;

    private TransportPackageReporter packageReporter;

    /**
     * Attached to every execution context; it stays null if setTransportHostTracker was never
     * called.
     */
    private TransportHostTracker hostTracker;

    /**
     * maxConnections is passed to the tool as --max-connections.
     */
    public VoiceBoxClientUploader(int maxConnections, ThroughputMonitor throughputMonitor) {
        this.maxConnections = maxConnections;
        this.throughputMonitor = throughputMonitor;
        // One mapper serves both reading notice JSON and writing the reservation file. Unknown
        // properties are ignored, so extra fields sent by the tool do not fail a parse, and
        // Jdk8Module adds support for Optional types.
        this.jsonMapper = new JsonMapper()
            .registerModule(new Jdk8Module())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public ThroughputMonitor getThroughputMonitor() {
        return this.throughputMonitor;
    }

    /**
     * The executor is not stored; parallel connections are set through the --max-connections value
     * given to the tool.
     */
    @Override
    public void setExecutor(@Nonnull RateLimitedThreadPoolExecutor executor) {
    }

    @Override
    public void setReservationService(@Nonnull HttpReservationService reservationService) {
        this.reservationService = ParamCheck.requireNonNull(reservationService, "reservationService");
    }

    @Override
    public void setTransportHostTracker(@Nonnull TransportHostTracker transportHostTracker) {
        this.hostTracker = transportHostTracker;
    }

    @Override
    public void setTransportLogger(@Nonnull TransportLogger transportLogger) {
        this.transportLogger = transportLogger;
    }

    @Override
    public void setTransportPackageReporter(@Nonnull TransportPackageReporter packageReporter) {
        this.packageReporter = packageReporter;
    }

    /**
     * Names the part by file name and number, e.g. "(movie.mov/3)", and picks the start or retry
     * wording from retryCount.
     */
    private void processPartStarted(String value) throws IOException {
        Messages.PartStart partStarted = this.jsonMapper.readValue(value, Messages.PartStart.class);
        if (partStarted.retryCount == 0) {
            this.transportLogger.info(ALL, "Starting upload for: ({}/{}).", partStarted.getFile().getName(),
                partStarted.partNumber);
        } else {
            this.transportLogger.info(ALL, "Retrying upload for: ({}/{}), retry #: {}.", partStarted.getFile().getName(),
                partStarted.partNumber, partStarted.retryCount);
        }
    }

    private void processPartProgress(String value) throws IOException {
        PartProgress partProgress = this.jsonMapper.readValue(value, PartProgress.class);
        // Adds this event's bytesSent to the monitor and reports the same count as written for the
        // part on the reporter.
        this.throughputMonitor.updateBytesTransferred(partProgress.bytesSent);
        this.packageReporter.chunkWritten(partProgress.getFile(), partProgress.partNumber, partProgress.bytesSent);
    }

    private void processPartRetry(String value) throws IOException {
        PartRetry partRetry = this.jsonMapper.readValue(value, PartRetry.class);
        // Negating lostBytes takes back bytes already counted for the failed attempt, e.g.
        // lostBytes 4096 lowers the total by 4096; the part is then rolled back on the reporter.
        this.throughputMonitor.updateBytesTransferred(-1L * partRetry.lostBytes);
        this.packageReporter.rollback(partRetry.getFile(), partRetry.partNumber);
        transportLogger.info(ALL,
            "Will retry part upload: ({}/{}) after waiting: {} secs, retry #: {}, lostBytes: {}, error: {}",
            partRetry.getFile().getName(), partRetry.partNumber, partRetry.waitSecs, partRetry.retryCount,
            partRetry.lostBytes, partRetry.error);
    }

    private void processPartComplete(String value) throws IOException {
        // Throws NullPointerException when reached before upload has assigned the contexts;
        // processNotice catches it and logs it as a parse error.
        Objects.requireNonNull(executionContexts, "executionContexts cannot be null here");
        PartComplete partComplete = this.jsonMapper.readValue(value, PartComplete.class);
        transportLogger.info(ALL, "Finished part upload for: ({}/{}), eTag: {}", partComplete.getFile().getName(),
            partComplete.partNumber, partComplete.eTag);
        partComplete.getFile();
    }

    private void processPartFailure(String value) throws IOException {
        Objects.requireNonNull(executionContexts, "executionContexts cannot be null here");
        PartFailure partFailure = this.jsonMapper.readValue(value, PartFailure.class);
        partFailure.getFile();
    }

    private void processFileProgress(String value) throws IOException {

    }

    /**
     * Logs the tool's end-of-run summary one figure per line, then any otherInfo entries; a
     * missing otherInfo map is skipped.
     */
    private void processTransferMetrics(String value) throws IOException {
        Objects.requireNonNull(executionContexts, "executionContexts cannot be null here");
        Messages.MetricsMessage metricsMessage = jsonMapper.readValue(value, Messages.MetricsMessage.class);

        transportLogger.info(ALL, "VBTX Transfer Metrics Summary:");
        transportLogger.info(ALL, "	 parts sent: {}", metricsMessage.partsSent);
        transportLogger.info(ALL, "	 parts failed: {}", metricsMessage.failureCount);
        transportLogger.info(ALL, "	 retries: {}", metricsMessage.retryCount);
        transportLogger.info(ALL, "	 bytes sent: {}", metricsMessage.bytesSent);
        transportLogger.info(ALL, "	 bytes lost: {}", metricsMessage.bytesLost);
        transportLogger.info(ALL, "	 throughput: {} {}", metricsMessage.throughput, metricsMessage.throughputUOM);
        transportLogger.info(ALL, "	 transfer time: {} secs", metricsMessage.elapsedTimeSecs);
        if (metricsMessage.otherInfo != null) {
            metricsMessage.otherInfo.forEach((k, v) -> transportLogger.info(ALL, "	 {}: {}", k, v));
        }
    }

    /**
     * Strips the notice prefix, then dispatches on the event name that follows. Each branch cuts
     * "<name>: " from the front and hands the rest, expected to be JSON, to its handler. Any
     * Exception from cutting, parsing or handling is logged together with the whole line, so one
     * bad event does not stop the read loop.
     */
    void processNotice(String message) {
        Matcher matcher = NOTICE_PATTERN.matcher(message);
        String rest = message;
        if (matcher.find()) {
            // When the pattern is not found, rest keeps the whole line and, unless it begins with
            // an event name, is logged at info.
            rest = message.substring(matcher.group(0).length());
        }

        if (trace) {
            transportLogger.debug(ALL, "vbtx: {}", message);
        }

        try {
            if (rest.startsWith("part-progress")) {
                // Relies on exactly ": " after the name, e.g. "part-progress: {...}" leaves text
                // starting at "{". A bare "part-progress" throws StringIndexOutOfBoundsException,
                // which the catch below logs.
                String json = rest.substring("part-progress: ".length());
                processPartProgress(json);
            } else if (rest.startsWith("part-complete")) {
                String json = rest.substring("part-complete: ".length());
                processPartComplete(json);
            } else if (rest.startsWith("part-retry")) {
                String json = rest.substring("part-retry: ".length());
                processPartRetry(json);
            } else if (rest.startsWith("file-progress")) {
                String json = rest.substring("file-progress: ".length());
                processFileProgress(json);
            } else if (rest.startsWith("part-started")) {
                String json = rest.substring("part-started: ".length());
                processPartStarted(json);
            } else if (rest.startsWith("part-failed")) {
                String json = rest.substring("part-failed: ".length());
                processPartFailure(json);
            } else if (rest.startsWith("transfer-metrics")) {
                String json = rest.substring("transfer-metrics: ".length());
                processTransferMetrics(json);
            } else {
                transportLogger.info(ALL, "vbtx: {}", rest);
            }
        } catch (Exception ex) {
            transportLogger.error(ALL, "vbtx: Could not parse JSON {}, {}", message, ex);
        }
    }

    /**
     * Splits at the first ": " into a level prefix and text, and matches the prefix by startsWith:
     * "warning: disk slow" logs "disk slow" at warn. An unrecognised prefix logs the whole message
     * at warn, and a message with no ": " is dropped.
     */
    void processLogMessage(String message) {
        int index = message.indexOf(": ");
        if (index > -1) {
            String level = message.substring(0, index);
            String msg = message.substring(index + 2);
            if (level.startsWith("debug")) {
                transportLogger.debug(ALL, "vbtx: {}", msg);
            } else if (level.startsWith("info")) {
                transportLogger.info(ALL, "vbtx: {}", msg);
            } else if (level.startsWith("warning")) {
                transportLogger.warn(ALL, "vbtx: {}", msg);
            } else if (level.startsWith("error")) {
                transportLogger.error(ALL, "vbtx: {}", msg);
            } else {
                transportLogger.warn(ALL, "vbtx: {}", message);
            }
        }
    }

    void processLogLine(String line) {
        // readLine returns null at end of stream and the read loop still passes that null here, so
        // it is ignored.
        if (line == null) {
            return;
        }
        // Assumes every line begins with a 25-character timestamp; a shorter line is skipped.
        if (line.length() < 25) {
            return;
        }
        String rest = line.substring(25); // skip the timestamp prefix
        // Text starting with "notice" carries JSON events; everything else is treated as a
        // levelled log message.
        if (rest.startsWith("notice")) {
            processNotice(rest);
        } else {
            processLogMessage(rest);
        }
    }

    @Override
    public boolean upload(@Nonnull HttpPackageContext uploadContext) throws IOException {
        Objects.requireNonNull(uploadContext, "uploadContext is null");
        Objects.requireNonNull(packageReporter, "reporter has not been set prior to starting upload(UploadContext)");
        Objects.requireNonNull(transportLogger, "transportLogger has not been set prior to starting upload(UploadContext)");

        // Clears counts from any earlier package before this package's progress events arrive.
        throughputMonitor.reset();

        List<File> fileList = uploadContext.getFiles().stream().map(r -> r.getPath().toFile()).toList();
        // The reporter is started with every file of the package before the tool runs and emits
        // its part events.
        packageReporter.startPackage(uploadContext.getNewPackageName(), fileList);
        try {
            ArrayList<ExecutionContext> executionContexts = new ArrayList<>();
            try {
                final List<HttpReservation> reservations = uploadContext.getReservations();
                for (HttpReservation reservation : reservations) {
                    // One ExecutionContext per operation, in reservation order, each attached to
                    // the reporter and host tracker; they are kept so their exceptions can be
                    // logged after the tool exits.
                    reservation.getOperations()
                        .stream()
                        .map(httpOp -> new ExecutionContext(uploadContext, reservation, httpOp)
                            .with(packageReporter)
                            .with(hostTracker))
                        .forEach(executionContexts::add);
                }

                this.executionContexts = executionContexts;
                return _upload(uploadContext, reservations);
            } catch (ServiceException ignore) {

            }
        } finally {
            packageReporter.stop();
        }
        return false;
    }

    private boolean _upload(@Nonnull HttpPackageContext packageContext, @Nonnull List<HttpReservation> reservations)
        throws IOException {
        // Flattens all reservations into a single list of path-and-operation entries, which
        // becomes the tool's input file.
        List<VbtxOperationPair> vbtxReservations = reservations.stream().map(VbtxOperationPair::from)
            .flatMap(Collection::stream).toList();
        final Path reservationFilePath;
        reservationFilePath = Files.createTempFile("vbtx", ".json");

        try {
            this.jsonMapper.writerWithDefaultPrettyPrinter().writeValue(reservationFilePath.toFile(), vbtxReservations);
            // If vbtx.json.path yields a path, a copy of the input file is written there,
            // replacing any existing file; a failed copy is ignored and the upload continues.
            SysProps.getString("vbtx.json.path").ifPresent(p -> {
                try {
                    Path jsonPath = Paths.get(p);
                    Files.copy(reservationFilePath, jsonPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ignore) {
                }
            });
        } catch (Exception ex) {
            // A failure writing the JSON ends the upload with false before the tool is started.
            transportLogger.error(ALL, "Could not generate json file", ex);
            return false;
        }

        List<String> command = new ArrayList<>();
        // The tool's executable comes from the HTTP.transport.vbtx.bin system property; without it
        // the upload fails with IllegalStateException instead of returning false.
        String vbtxCommand = System.getProperty("HTTP.transport.vbtx.bin");
        if (null == vbtxCommand) {
            throw new IllegalStateException("Could not find VBTX_BIN property variable");
        }
        command.add(vbtxCommand);
        command.add("upload");
        // For example, maxConnections 8, max retries 5 and a rate of 0 give "<bin> upload
        // --max-connections 8 --max-retries 5 -k 0 -f /tmp/vbtx123.json", where -k carries
        // transferRateMaxKBs.
        command.add("--max-connections");
        command.add(String.valueOf(this.maxConnections));
        command.add("--max-retries");
        command.add(String.valueOf(HTTPTransportProperties.maxUploadRetries()));
        command.add("-k");
        command.add(String.valueOf(HTTPTransportProperties.transferRateMaxKBs()));
        command.add("-f");
        command.add(reservationFilePath.toAbsolutePath().toString());

        // Trace takes precedence over debug when both are on; with neither, no -l flag is passed
        // and the tool runs at its default level.
        if (HTTPTransportProperties.trace()) {
            command.add("-l");
            command.add("trace");
        } else if (HTTPTransportProperties.debug()) {
            command.add("-l");
            command.add("debug");
        }

        Process vbtxProcess = new ProcessBuilder().command(command).start();

        // Loops until the process reports alive or waitFor sees it has already exited; an
        // interrupt is swallowed and the loop tries again.
        while (!vbtxProcess.isAlive()) {
            try {
                // stop waiting if the process has already exited
                if (vbtxProcess.waitFor(10, TimeUnit.MILLISECONDS)) {
                    break;
                }
            } catch (InterruptedException ignore) {
            }
        }

        String line;
        // The log lines parsed below are read from the process's standard error stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(vbtxProcess.getErrorStream()))) {
            // The do-while hands the final null to processLogLine, which ignores it, and ends when
            // the stream closes.
            do {
                line = reader.readLine();
                processLogLine(line);
            } while (line != null);
        }

        // Polls every 50 ms until the process has exited, so exitValue below does not throw
        // IllegalThreadStateException.
        while (vbtxProcess.isAlive()) {
            try {
                vbtxProcess.waitFor(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignore) {
            }
        }

        // Each exception collected on any execution context during the run is logged by its
        // message.
        executionContexts.stream().flatMap(ec -> ec.exceptions.stream()).forEach(ex -> Logger.error(ex.getMessage()));

        // Success is decided only by the tool's exit code: zero returns true, anything else false.
        return vbtxProcess.exitValue() == 0;
    }

    @Override
    public void close() {
        // After close, a later upload fails its transportLogger null check until a new logger is
        // set.
        this.transportLogger = null;
    }

    public static boolean isEnabled() {
        // The external tool is used only when the useVBTX property is on and the host OS is macOS.
        return HTTPTransportProperties.useVBTX() && OperatingSystemUtil.isOSMac();
    }
}
