/*
 * Runs an upload speed test and packages the evidence into a timestamped zip file. execute opens
 * the zip stream and a thread pool, then reallyExecute picks or generates a test file, whose size
 * may come from a network quality probe. It uploads that file through each eligible transport type
 * and its variants, pod by pod, and records a SpeedCheckRun for each attempt. Afterwards it
 * appends JSON descriptions of the test and the runs, optional edge, traceroute and network
 * interface diagnostics, and the cached transport log to the same stream. All helpers share that
 * one zip stream, so each must open and close its own entry before the next one starts.
 */
package com.apple.transporter.mode.speedcheck;

import com.apple.transporter.WebService;
import com.apple.transporter.core.log.LogCache;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.TransportLog;
import com.apple.transporter.core.net.NetworkInfoCollector;
import com.apple.transporter.core.transport.TransportReturnValue;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportableFile;
import com.apple.transporter.core.transport.log.PackageProgressReporter;
import com.apple.transporter.core.transport.log.UploadProgressReporter;
import com.apple.transporter.core.transport.util.DefaultThroughputMonitor;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.ProcessRunner;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.mode.speedcheck.model.SpeedCheckInfo;
import com.apple.transporter.mode.speedcheck.model.SpeedCheckRun;
import com.apple.transporter.operation.Operation;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.SizeOption;
import com.apple.transporter.operation.option.ThrottleOption;
import com.apple.transporter.operation.option.TransportOption;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.transport.TransportByPodPolicy;
import com.apple.transporter.util.ZipHelper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Operation run as the speed check; it requires authentication because the run looks up transport
 * diagnostics and uploads packages through the service.
 */
public class SpeedCheckMode extends Operation {
    public static final String MODE_VALUE = "speedCheck";

    /**
     * The maximum allowable test file size is 10 gigabytes.
     */
    private static final long MAX_TEST_FILE_SIZE = 10L * 1000 * 1000 * 1000;

    public SpeedCheckMode(WebService service) {
        super(service);
    }


    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    @Override
    public boolean execute() {
        // Stays false when opening the zip fails or reallyExecute reports failure;
        // cleanupLogFileForPackage receives this outcome.
        boolean wasSuccessful = false;
        final var date = LocalDateTime.now();
        final var formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
        // The same timestamp names the zip and, by default, the generated test file.
        final var testTime = date.format(formatter);

        final var outputFilePath = CoreFileUtil.absolutePathForPath(Path.of("SpeedCheck-" + testTime + ".zip"));

        // The zip stream stays open for the whole run, so every helper below writes into this one
        // archive. It is closed, which finishes the archive, before the finally block logs its
        // location.
        try (final var zos = new ZipOutputStream(Files.newOutputStream(outputFilePath))) {
            // Started before any run step; reallyExecute later calls Logger.clearLogCache and
            // writes the resulting transport log into the zip.
            Logger.startCachingLogMessages();
            // Closing the pool at the end of this try waits for tasks submitted by the process
            // runners before the zip stream itself is closed.
            try (final var executor = Executors.newCachedThreadPool()) {
                wasSuccessful = reallyExecute(zos, testTime, executor);
            }
        } catch (final IOException iox) {
            Logger.error(iox.getMessage());
        } finally {
            Logger.cleanupLogFileForPackage(wasSuccessful);
            Logger.info("Output file is located at: " + outputFilePath);
        }
        return wasSuccessful;
    }

    @Nonnull
    private String genPackageName(@Nonnull final String packageUUID, final int packageNumber) {
        ParamCheck.requireNonNullNonEmpty(packageUUID, "packageUUID");
        ParamCheck.requireNonNegative(packageNumber, "packageNumber");

        final var packageBaseName = String.format("SpeedCheck-%s-%02d",packageUUID, packageNumber);
        return packageBaseName + ".itmsp";

    }

    /**
     * Returns false only when no usable test file could be prepared. Once uploads start it returns
     * true whatever the transfers or diagnostics did, because their failures are logged and
     * recorded in the runs instead.
     */
    private boolean reallyExecute(@Nonnull final ZipOutputStream zos, @Nonnull final String testTime, @Nonnull final ExecutorService executor) {
        // Use test file from system property, or a file in the temp directory
        final Path testFilePath = SysProps.getString("CLI.TEST_FILE")
                .map(Path::of)
                .orElseGet(() -> {
                    // Falls back to /tmp when java.io.tmpdir is unset. The file name reuses the
                    // zip timestamp, so without CLI.TEST_FILE each execution generates a fresh
                    // file.
                    final var tempDir = System.getProperty("java.io.tmpdir", "/tmp");
                    return Path.of(tempDir, "itms-tx", "SpeedChecks", testTime + ".bin");
                });

        Logger.startLogFileForPackage(testFilePath.toFile());

        // Runs before the size is settled because its result can replace the requested size. It is
        // null on non-Mac systems or when the probe gives nothing usable.
        final var suggestedFileSize = determineSuggestedTransferSize(zos);

        final var optTestFileSize = SysProps.getString("size");
        // Starts from the size property, parsed by sizeSpecToLong, or from 50,000,000 bytes.
        long testFileSize = optTestFileSize
                .map(StringUtil::sizeSpecToLong)
                .orElse((long) (50 * 1e6)); // 50MB default

        // Precedence is: the real size of an existing readable file, then the probe suggestion,
        // then the size property or default. A suggested size therefore overrides an explicit size
        // whenever the file has to be generated.
        if (Files.isReadable(testFilePath)) {
            try {
                // If this fails, the size chosen above is kept and the existence checks below
                // decide what happens.
                testFileSize = Files.size(testFilePath);
            } catch (final Exception iox) {
                Logger.error(iox.getMessage(), iox);
            }
        } else if (null != suggestedFileSize) {
            testFileSize = suggestedFileSize;
        }
        final TransportableFile transportableFile;
        try {
            // A missing file is generated with random content of testFileSize bytes, for example
            // the 50,000,000-byte default.
            if (!Files.exists(testFilePath)) {
                // generate a random file
                final var rfg = new RandomFileGenerator(testFilePath, testFileSize);
                transportableFile = rfg.timedGenerate();
            } else {
                // file exists - ensure that it matches the size
                if (!Files.isRegularFile(testFilePath)) {
                    Logger.error(testFilePath + " is not a regular file.");
                    return false;
                }
                final var realFileSize = Files.size(testFilePath);
                // testFileSize normally came from this same file, so a mismatch mainly arises when
                // the file was not readable earlier. Only an explicit size property makes a
                // mismatch fatal; otherwise the existing file is reused as it is.
                if (realFileSize != testFileSize) {
                    if (!optTestFileSize.isEmpty()) {
                        if (realFileSize > MAX_TEST_FILE_SIZE) {
                            Logger.error("The file " + testFilePath + " is too large. It must be less than or equal to " + MAX_TEST_FILE_SIZE + " bytes.");
                            return false;
                        }
                        Logger.error("A test file already exists, however, it does not match the size: " + testFilePath + " " + testFileSize);
                        return false;
                    }

                }
                Logger.info("The file " + testFilePath + " exists and is the right size, re-using it.");
                transportableFile = new SpeedCheckFile(testFilePath.toFile(), "not-available");
            }
        } catch (final IOException iox) {
            Logger.error(iox.getMessage());
            return false;
        }

        //
        // let's run the speed check now
        //

        // build our Run identifiers
        final var speedCheckInfo = new SpeedCheckInfo(transportableFile.getFile().getPath(), testFileSize);

        // Set just before lookupTransportDiagnostic, whose response feeds every
        // TransportByPodPolicy below.
        service.shouldComputeNextRequestChecksum(true);
        final var ltdResponse = service.lookupTransportDiagnostic();


        // Progress display is switched on once, for all uploads of the run.
        UploadProgressReporter.setShouldDisplayProgress(true);
        UploadProgressReporter.sharedInstance().setupToLogUploadProgress();

        // The t property holds one transport or a comma-separated list; the names are trimmed and
        // matched case-insensitively. Without it the set is empty, which the filter below reads as
        // all transports.
        final Set<TransportType> specifiedTransports = SysProps.getString("t")
                .map(specList -> Arrays.stream(specList.split(","))
                        .map(String::trim)
                        .map(TransportType::caseInsensitiveValueOf)
                        .collect(Collectors.toUnmodifiableSet())
                ).orElse(Set.of());

        // Keeps only public, non-obsolete types in enum order, further limited to the t list when
        // one was given. A requested type that is not public, or is obsolete, is skipped without a
        // message.
        final var filteredTransportTypes = Arrays.stream(TransportType.values())
                .filter(TransportType::isPublic)
                .filter(Predicate.not(TransportType::isObsolete))
                .filter(tt -> (specifiedTransports.isEmpty() || specifiedTransports.contains(tt)))
                .toList();

        final var speedCheckRuns = new ArrayList<SpeedCheckRun>();

        // One monitor is reused for all runs and reset before each, so each throughput figure
        // covers only that upload.
        final var throughputMonitor = new DefaultThroughputMonitor();

        // Counts every upload across all transports, so package numbers within one execution stay
        // distinct, for example 01, 02, 03 even when the transport changes.
        var packageSuffix = 0;

        // Pods are tried in turn until one pod completes its last variant successfully. A continue
        // to this label then moves to the next transport without trying further pods.
        OUTERMOST:
        for (final var transportType : filteredTransportTypes) {
            final var policy = new TransportByPodPolicy(service, transportType, ltdResponse);

            final String transportName = transportType.name();
            boolean isHttp = transportName.equalsIgnoreCase("HTTP");
            // HTTP expands to each enabled HTTP variant category; any other transport is a single
            // variant named after itself.
            final List<String> transportVariants = isHttp ? HttpTransportVariants.enabledValues() : List.of(transportName);

            // run numbers count across all variants (like the HTTP stacks) of a transport
            var transportRunNumber = 0;
            // Each pass covers one pod: all variants are uploaded against it, then policy.next
            // advances. Example: HTTP with two variants on pod 1 gives runs HTTP-1 and HTTP-2; if
            // the second fails, pod 2 gives HTTP-3 and HTTP-4.
            while (policy.hasMoreTransportPods()) {
                for (final String txVariant : transportVariants) {
                    transportRunNumber++;
                    ++packageSuffix;
                    final String runCategory = txVariant;
                    final String runName = String.format("%s-%d", transportName, transportRunNumber);

                    // The property is set for the EDGE category and cleared otherwise, so an
                    // earlier EDGE run cannot leave it on for the next variant or transport.
                    if (txVariant.equals(HttpTransportVariants.EDGE.getCategory())) {
                        System.setProperty("HTTP.transport.useVBTX", "true");
                    } else {
                        System.clearProperty("HTTP.transport.useVBTX");
                    }

                    final Pair<Process, Future<List<String>>> networkTestPair = Pair.of(null, null);

                    final String msg = "********** Starting " + txVariant + " speed check upload. **********";

                    // The star line matches the message length so the message is framed in the
                    // log.
                    final String starLine = StringUtil.fillString(msg.length(), "*");
                    Logger.info(starLine);
                    Logger.info(msg);
                    Logger.info(starLine);

                    final PackageProgressReporter packageProgressReporter = new PackageProgressReporter();

                    // EDGE uploads start a log stream first so it covers the whole transfer. Null
                    // means no capture: the variant is not EDGE, edge is unavailable, or the
                    // stream failed to start.
                    final ProcessRunner.Result edgeLoggingResult;
                    if (txVariant.equals(HttpTransportVariants.EDGE.getCategory())) {
                        edgeLoggingResult = startEdgeLogger(executor);
                    } else {
                        edgeLoggingResult = null;
                    }

                    try {
                        final String newPackageName = genPackageName(speedCheckInfo.getPackageUUID(), packageSuffix);
                        Logger.info("NewPackageName: " + newPackageName);

                        final SpeedCheckPackage transportablePackage = new SpeedCheckPackage(transportableFile, newPackageName);
                        // The reporter collects the timing and byte counts that the summary,
                        // throughput and run record below rely on.
                        final TransportReturnValue result = policy.performUploadTest(transportablePackage, packageProgressReporter);

                        // Stopped here if the upload did not stop it already, so transferMetrics
                        // and transferDuration read a finished measurement.
                        if (!packageProgressReporter.isStopped()) {
                            packageProgressReporter.stop();
                        }
                        final var transferMetrics = packageProgressReporter.transferMetrics();
                        TransportUtil.logTransferSummary(packageProgressReporter, transferMetrics);

                        throughputMonitor.reset();
                        // Throughput is computed from the total bytes sent over the reporter's
                        // transfer duration.
                        throughputMonitor.updateBytesTransferred(transferMetrics.totalBytesSent());
                        final String throughputString = throughputMonitor.throughputString(packageProgressReporter.transferDuration());
                        Logger.info(throughputString);

                        // A run without a start instant throws here; the catch below logs it, and
                        // no SpeedCheckRun is recorded for this upload.
                        final Instant startInstant = packageProgressReporter.startInstant().orElseThrow(() -> new IllegalStateException("startInstant should have been set"));
                        // The start time is stored with a UTC zone, whatever the local zone is.
                        final var speedCheckRun = new SpeedCheckRun(runCategory, runName, newPackageName, startInstant.atZone(ZoneId.of("UTC")));
                        speedCheckRuns.add(speedCheckRun);

                        // The edge log is written before the success check, so its output is kept
                        // for failed transfers too; the entry name starts with the variant.
                        if (null != edgeLoggingResult) {
                            processEdgeLoggerResult(edgeLoggingResult, new ZipHelper(zos), new ZipEntry(txVariant + "-os-log-stdout.txt"));
                        }

                        // A failed run is recorded with status 1, and continue moves to the next
                        // variant on the same pod. If it was the last variant, the pod loop
                        // advances to another pod.
                        if (!result.wasTransferSuccessful()) {
                            speedCheckRun.update(packageProgressReporter, packageProgressReporter.transferDuration(), 1);
                            Logger.error("Transfer was unsuccessful.");
                            continue;
                        }
                        speedCheckRun.update(packageProgressReporter, packageProgressReporter.transferDuration(), 0);

                        // Only success of the last variant ends the transport. Success of an
                        // earlier variant just proceeds to the next variant, and an exception
                        // skips recording and also proceeds.
                        if (transportVariants.indexOf(txVariant) == transportVariants.size() - 1) {
                            // move on to next transport type
                            continue OUTERMOST;
                        }
                    } catch (final Exception e) {
                        Logger.error(e.getMessage());
                    } finally {
                        // Runs after every attempt, exceptions included, so the edge log stream is
                        // killed even when processEdgeLoggerResult was never reached.
                        Optional.ofNullable(networkTestPair.left).ifPresent(Process::destroy);
                        if (null != edgeLoggingResult && edgeLoggingResult.getProcess().isAlive()) {
                            edgeLoggingResult.getProcess().destroyForcibly();
                        }
                    }
                }
                policy.next();
            }
        }

        // Write the speed check info to the zip file.
        final var objectMapper = JsonMapper.builder().addModule(new JavaTimeModule()).build();
        final var prettyPrinterWriter = objectMapper.writerWithDefaultPrettyPrinter();

        // Each optional step is guarded on its own, so a failure loses only its entry. Exceptions
        // rethrown below are the exception: the outer catch turns them into a log line, and every
        // later step is skipped.
        try {
            // attempt to add optional collected data
            try {
                // 1. add speedCheckInfo to the zip file
                addSpeedCheckInfoToZip(prettyPrinterWriter, speedCheckInfo, zos);
            } catch (final IOException iox) {
                Logger.error("could not write speed-check-info.json to zip file");
            }

            try {
                // run an edge diagnostics
                final var zipHelper = new ZipHelper(zos);
                // Edge diagnostics and traceroutes share one ZipHelper; any exception from either
                // is ignored.
                runEdgeDiagnostics(executor, zipHelper);

                // run a traceroute
                runTraceroute(executor, zipHelper);
            } catch (final Exception ignored) {

            }

            // collect network interfaces
            // 2. add network interfaces to the zip file
            List<NetworkInfoCollector.NWInterface> interfaces = List.of();
            // Interfaces default to an empty list, so the report is still built if collection
            // fails with a SocketException. A failure writing network-interfaces.json is instead
            // wrapped and rethrown, which skips the report, the log and speed-checks.json.
            try {
                final var networkInfoCollector = new NetworkInfoCollector();
                interfaces = networkInfoCollector.collectNetworkInterfaces();
                // perform network checks on the collected interfaces
                networkInfoCollector.performChecks(interfaces, zos);
                try {
                    addNetworkInterfacesToZip(prettyPrinterWriter, interfaces, zos);
                } catch (final Exception ex) {
                    throw new Exception("Could not add network interfaces to zip." + ex.getMessage(), ex);
                }
            } catch (final SocketException e) {
                Logger.error("Could not collect network interface information: " + e.getMessage(), e);
            }

            // build speed check report
            final var speedCheckReport = new SpeedCheckReport(speedCheckInfo, speedCheckRuns, interfaces);
            // Logged before the log cache is cleared, so the summary is part of the transport log
            // stored below.
            speedCheckReport.logSummary();

            final LogCache logCache = Logger.clearLogCache();
            final TransportLog transportLog = logCache.transportLog();
            try {
                // get the transport.log and add it to the zip file
                final var entry = new ZipEntry("transport-log.txt");
                // The log uses the in-memory string first, then a copy of the log file, then a
                // fixed notice, so the entry always gets some content.
                zos.putNextEntry(entry);
                final String logString = transportLog.getLogString();
                if (null != logString) {
                    zos.write(logString.getBytes(StandardCharsets.UTF_8));
                } else {
                    final File logFile = transportLog.getLogFile();
                    if (null != logFile) {
                        Files.copy(logFile.toPath(), zos);
                    } else {
                        zos.write("Unable to get log file".getBytes(StandardCharsets.UTF_8));
                    }
                }
                zos.closeEntry();
            } catch (final IOException iox) {
                Logger.error("could not write transport-log.txt to zip file");
            }

            // 3. add speedChecks to the zip file
            try {
                // Written last, after every run has been recorded; a failure is wrapped together
                // with its cause and handled by the outer catch.
                addSpeedChecksToZip(prettyPrinterWriter, speedCheckRuns, zos);
            } catch (final Exception ex) {
                throw new Exception("Could not add speed-checks to zip." + ex.getMessage(), ex);
            }

        } catch (final Exception ex) {
            Logger.error(ex.getMessage(), ex.getCause());
        }

        // Reached whenever the upload loop ran, regardless of transfer results or diagnostic
        // failures.
        return true;
    }

    /**
     * This method should trigger a NetworkQuality run and attempt to determine a suitable transfer file size based
     * on the "ul_throughput" value from the results.
     *
     * @return the suggested file size, or null if one cannot be determined
     */
    @Nullable
    private Long determineSuggestedTransferSize(@Nonnull final ZipOutputStream zos) {
        // Only macOS runs the probe; elsewhere the size chosen in reallyExecute is used.
        if (!OperatingSystemUtil.isOSMac()) {
            return null;
        }

        // The remote host can be overridden with the networkQuality.host system property.
        final var networkQualityHost = System.getProperty("networkQuality.host", "nq-server.example");

        // Uses its own pool, closed before returning, separate from the pool used for the uploads.
        try (final var executor = Executors.newCachedThreadPool()) {
            Long suggestedTransferSize = null;

            Logger.info("Performing network quality check for host " + networkQualityHost + "...");
            // Both probes receive the zip stream; only the remote probe's ul_throughput result is
            // used for sizing here.
            final var nqRemoteRunner = new NetworkQualityRunner(networkQualityHost, false, true);
            final var networkQualityResults = nqRemoteRunner.run(executor, zos);
            if (networkQualityResults != null) {
                // ul_throughput is read as bits per second; a missing key leaves the suggestion
                // null.
                final Long bitsPerSec = (Long) networkQualityResults.get("ul_throughput");
                if (null != bitsPerSec) {
                    Logger.info("networkQuality throughput is: " + bitsPerSec + " bits/sec.");
                    // A zero result, which any rate under 8,000,000 bits/sec produces, becomes
                    // null so the requested size stays. A result above the cap is clamped to
                    // MAX_TEST_FILE_SIZE.
                    suggestedTransferSize = getTransferSizeInBytes(bitsPerSec);
                    if (suggestedTransferSize == 0) {
                        suggestedTransferSize = null;
                    } else if (suggestedTransferSize > MAX_TEST_FILE_SIZE) {
                        suggestedTransferSize = MAX_TEST_FILE_SIZE;
                    }
                }
                Logger.info("Suggested transfer size: " + suggestedTransferSize);
            }
            if (suggestedTransferSize == null) {
                Logger.warn("Could not determine suggested transfer size: ul_throughput was not found.");
            }

            Logger.info("Performing network quality check for local POP...");
            // A null host probes the local POP; its results are not used for sizing.
            final var nqLocalRunner = new NetworkQualityRunner(null, false, true);
            nqLocalRunner.run(executor, zos);
            return suggestedTransferSize;
        } catch (final IOException iox) {
            Logger.error(iox.getMessage());
        }
        return null;
    }

    /**
     * Sizes a test that takes about 60 seconds of upload at the measured rate, rounded down to
     * whole megabytes per second. Example: 100,000,000 bits/sec becomes 12,500,000 bytes/sec, then
     * 12,000,000, then 720,000,000 bytes. Any rate below 8,000,000 bits/sec yields 0.
     */
    private long getTransferSizeInBytes(final long bitsPerSec) {
        // convert bits per second to bytes per sec -
        var bytesPerSec = bitsPerSec / 8;
        // round down to whole megabytes per sec
        final var remainder = bytesPerSec % 1000000;
        bytesPerSec -= remainder;

        // now convert into the number of bytes to transfer over a 60 second period
        return bytesPerSec * 60;
    }

    /**
     * True only on macOS with the EDGE HTTP variant enabled; it gates the log stream, the nscurl
     * diagnostics and the extra traceroute host.
     */
    private boolean isEdgeEnabled() {
        if (OperatingSystemUtil.isOSMac()) {
            return HttpTransportVariants.EDGE.isEnabled();
        }
        return false;
    }

    /**
     * This method will start a "log stream" subprocess to capture information about the EDGE relay/proxy
     *
     * @param executorService executes the processes
     * @return a <code>Result</code> object if it is started, otherwise null
     */
    private ProcessRunner.Result startEdgeLogger(@Nonnull final ExecutorService executorService) {
        if (!isEdgeEnabled()) {
            // do nothing
            return null;
        }

        // run the log stream
        final var supplier =
                new ProcessRunner.ProcessSupplier() {
                    @Nonnull
                    @Override
                    public List<String> getCommandLine() {
                        // Streams system log entries, including debug and info levels, that match
                        // the predicate, in compact style; the stream runs until its process is
                        // destroyed.
                        return List.of("/usr/bin/log",
                                "stream",
                                "--predicate",
                                "process contains \"VoiceBox\" and subsystem == \"com.apple.network\"",
                                "--debug",
                                "--info",
                                "--style",
                                "compact");
                    }
                };

        // Matches lines reporting that the masque proxy was added or connected; it is handed to
        // ProcessRunner along with the command.
        final Predicate<String> edgeRelayPredicate = (s) ->
                s.contains("Adding proxy masque Proxy") ||
                        s.contains("Proxy protocol connected (masque)");

        final var processRunner = new ProcessRunner(edgeRelayPredicate, null);
        try {
            // An IOException on launch is logged and yields null, so the upload goes ahead without
            // capture.
            return processRunner.run(supplier, executorService);
        } catch (final IOException iox) {
            Logger.error(iox.getMessage(), iox);
        }
        return null;
    }

    /**
     * Kills the log stream and waits for it so its output is complete, then writes the stdout
     * lines to the given zip entry. An interrupt while waiting is ignored and the lines gathered
     * so far are written; a write failure is only logged.
     */
    private void processEdgeLoggerResult(@Nonnull final ProcessRunner.Result result, @Nonnull final ZipHelper zipHelper, @Nonnull final ZipEntry entry) {
        ParamCheck.requireNonNull(result, "result");
        try {
            if (result.getProcess().isAlive()) {
                result.getProcess().destroyForcibly().waitFor();
            }
        } catch (final InterruptedException iex) {
            // do nothing
        }
        ParamCheck.requireNonNull(zipHelper, "zipHelper");
        ParamCheck.requireNonNull(entry, "entry");

        try {
            zipHelper.writeLines(result.getStdOut(), entry);
        } catch (final IOException iox) {
            Logger.error("Could not process: " + iox.getMessage());
        }
    }

    /**
     * Skipped unless edge is enabled; otherwise runs the nscurl supplier's command and stores its
     * stdout under the entry that the supplier names.
     */
    private void runEdgeDiagnostics(@Nonnull final ExecutorService executor, @Nonnull final ZipHelper zipHelper) {
        if (!isEdgeEnabled()) {
            // do nothing
            return;
        }

        // create a new process runner
        final var processRunner = new ProcessRunner();
        try {
            // run the nscurl diagnostic test
            final var processSupplier = new NSCurlProcessSupplier();
            final var result = processRunner.run(processSupplier, executor);
            zipHelper.writeLines(result.getStdOut(), processSupplier.getZipEntry());
        } catch (final IOException iox) {
            Logger.error(iox.getMessage(), iox);
        }
    }

    /**
     * The object store host is always traced and the edge relay host only when edge is enabled;
     * both hosts come from system properties with defaults.
     */
    private void runTraceroute(@Nonnull final ExecutorService executor, @Nonnull final ZipHelper zipHelper) {
        final String edgeTraceRouteHost = System.getProperty("traceroute.host.edgeRelay", "relay.example");
        final String objectStoreTraceRouteHost = System.getProperty("traceroute.host.objectStore", "bucket-region.example");

        final var hostList = isEdgeEnabled() ? Stream.of(edgeTraceRouteHost, objectStoreTraceRouteHost) : Stream.of(objectStoreTraceRouteHost);
        final List<TracerouteProcessSupplier> tracerouteProcessSuppliers = hostList.map(TracerouteProcessSupplier::new).toList();
        final var processRunner = new ProcessRunner();
        try {
            // Hosts run one after another. An IOException stops the remaining traceroutes, but
            // entries already written stay in the zip.
            for (final var processSupplier : tracerouteProcessSuppliers) {
                final var result = processRunner.run(processSupplier, executor);
                zipHelper.writeLines(result.getStdOut(), processSupplier.getZipEntry());
            }
        } catch (final IOException iox) {
            Logger.error(iox.getMessage(), iox);
        }
    }

    /**
     * Serializes before opening the entry, so a serialization error leaves no half-written entry
     * in the shared stream; the two methods below follow the same order.
     */
    private void addSpeedCheckInfoToZip(ObjectWriter objectWriter, SpeedCheckInfo speedCheckInfo, ZipOutputStream zipOutputStream) throws IOException {
        final byte[] jsonBytes = objectWriter.writeValueAsBytes(speedCheckInfo);
        final var zipFileEntry = new ZipEntry("speed-check-info.json");
        zipOutputStream.putNextEntry(zipFileEntry);
        zipOutputStream.write(jsonBytes);
        zipOutputStream.closeEntry();
    }

    private void addNetworkInterfacesToZip(ObjectWriter objectWriter, List<NetworkInfoCollector.NWInterface> interfaces, ZipOutputStream zipOutputStream) throws IOException {
        final byte[] jsonBytes = objectWriter.writeValueAsBytes(interfaces);
        final var zipFileEntry = new ZipEntry("network-interfaces.json");
        zipOutputStream.putNextEntry(zipFileEntry);
        zipOutputStream.write(jsonBytes);
        zipOutputStream.closeEntry();
    }

    private void addSpeedChecksToZip(ObjectWriter objectWriter, List<SpeedCheckRun> speedCheckRuns, ZipOutputStream zipOutputStream) throws IOException {
        final byte[] jsonBytes = objectWriter.writeValueAsBytes(speedCheckRuns);
        final var zipFileEntry = new ZipEntry("speed-checks.json");
        zipOutputStream.putNextEntry(zipFileEntry);
        zipOutputStream.write(jsonBytes);
        zipOutputStream.closeEntry();
    }

    @Override
    public Options getOptions(final boolean unusedFlag, final String unusedArg) {
        final Options options = new Options();
        OptionHelper.addUsernameAndPasswordAuthenticationOptions(options, true, false);
        options.addOptionGroup(OptionHelper.allProviderOptionsGroup(true, true, true));
        options.addOption(new TransportOption(TransportOption.Variant.Generic));
        options.addOption(new ThrottleOption());

        final Option fileOption = Option.builder("f")
                .longOpt("file")
                .hasArg()
                .argName("TEST_FILE")
                .converter(v -> CoreFileUtil.absolutePathForPath(Path.of(v)))
                .desc("The -f option specifies the full path or filename of the test file that will be uploaded. "
                        + "If the file does not exist, it will be created with a file size of the -size option.")
                .build();
        options.addOption(fileOption);


        // add size option
        final SizeOption sizeOption = new SizeOption("");
        sizeOption.setConverter(StringUtil::sizeSpecToLong);
        sizeOption.setArgName("SIZE_SPEC");
        options.addOption(sizeOption);

        options.addOption(new TransportOption(TransportOption.Variant.Diagnostic));

        // Location and comments are optional, and each takes a single free-text argument.
        final Option locationOption = Option.builder("location")
                .hasArg()
                .argName("LOCATION")
                .required(false)
                .desc("The -location option specifies your geographic location ex: Cupertino, London, Tokyo, ....")
                .build();
        options.addOption(locationOption);

        final Option commentsOption = Option.builder("comments")
                .hasArg()
                .argName("COMMENTS")
                .required(false)
                .desc("The -comments option allows you to add comments to the speed check run information. ex: -comments \"Using VPN\"")
                .build();
        options.addOption(commentsOption);

        return options;
    }

}
