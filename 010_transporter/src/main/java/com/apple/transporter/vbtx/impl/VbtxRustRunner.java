/*
 * Runs the vbtx executable as a child process and talks to it in newline-separated JSON. Commands
 * go to its stdin, responses come back on its stdout, and its stderr carries log lines. start
 * launches the process and submits three tasks to a shared pool: a response reader that completes
 * pending download futures, a stderr reader that forwards log lines to Logger, and a watchdog. The
 * watchdog waits for the process to exit, fails any futures still pending, and completes the
 * finished future with the exit status. download registers a future under the request id, and the
 * response reader removes it by the response's requestId. start must come first, because send and
 * download fail while no process is running.
 */
package com.apple.transporter.vbtx.impl;

import com.apple.transporter.core.api.ToolExtractor;
import com.apple.transporter.core.concurrent.NamedThreadFactory;
import com.apple.transporter.core.log.LineCaptureProcessor;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;
import com.apple.transporter.vbtx.api.VbtxDownloadRequestException;
import com.apple.transporter.vbtx.api.VbtxDownloadResponse;
import com.apple.transporter.vbtx.api.VbtxDownloader;
import com.apple.transporter.vbtx.api.VbtxProcessException;
import com.apple.transporter.vbtx.api.VbtxShutdownResponse;
import com.apple.transporter.vbtx.api.VoiceBoxMessage;
import com.apple.transporter.vbtx.api.VoiceBoxRunner;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@SuppressWarnings("Convert2MethodRef")
@Component(name = "vbtx-rs-runner")
public class VbtxRustRunner implements VoiceBoxRunner, VbtxDownloader<VbtxDownloadRequest, VbtxDownloadResponse> {

    /**
     * One thread for each task that start submits. The watchdog calls shutdownNow on this pool as
     * it exits.
     */
    private final ExecutorService executorService =
            Executors.newFixedThreadPool(3, new NamedThreadFactory("vbtx-rs"));
    private final ObjectReader objectReader;
    private final ObjectWriter objectWriter;
    /**
     * Pending downloads by request id, each holding the request and the future given to the
     * caller. An entry is removed when its response arrives or its send fails; entries the
     * watchdog fails stay in the map.
     */
    private final ConcurrentHashMap<String, Pair<VbtxDownloadRequest, CompletableFuture<Pair<VbtxDownloadRequest,VbtxDownloadResponse>>>> responseFutureMap = new ConcurrentHashMap<>();

    @Reference(target = "(component.name=native.tool.extractor)")
    private ToolExtractor toolExtractor;

    /**
     * Set once start has launched the process; while it is non-null, start refuses to launch
     * another.
     */
    private Process process;
    /**
     * Counted down once by each reader as it finishes, so the watchdog can wait for both streams
     * to drain.
     */
    private CountDownLatch countDownLatch;
    private PrintWriter commandWriter;
    private BufferedReader responseReader;
    private BufferedReader errorReader;
    private Consumer<String> commandCaptureProcessor;
    private Consumer<String> responseCaptureProcessor;

    public VbtxRustRunner() {
        final var objectMapper = JsonMapper.builder().build();
        // The writer has a newline root value separator, and send also ends each message with
        // println, giving one JSON object per line.
        objectWriter = objectMapper.writer().withRootValueSeparator("\n");
        objectReader = objectMapper.reader();
        // Empty consumers until a setter or a capture system property replaces them, so send and
        // the response reader can call them without null checks.
        commandCaptureProcessor = line -> { };
        responseCaptureProcessor = line -> { };
    }

    @Override
    public void setCommandCaptureProcessor(Consumer<String> commandCaptureProcessor) {
        this.commandCaptureProcessor = commandCaptureProcessor;
    }

    @Override
    public void setResponseCaptureProcessor(Consumer<String> responseCaptureProcessor) {
        this.responseCaptureProcessor = responseCaptureProcessor;
    }

    /**
     * Reads one JSON message per line until end of stream. A download response completes the
     * future registered under its requestId with the original request and the response. A shutdown
     * response only records that shutdown arrived and logs if downloads are still pending. An
     * IOException, which includes Jackson's parse failures, is logged with the offending line, and
     * reading continues with the next line.
     */
    public void runResponseReader() {
        boolean loop = true;
        boolean shutdownReceived = false;
        while(loop) {
            String line = null;
            try {
                line = responseReader.readLine();
                if( null == line ) {
                    loop = false;
                    Logger.debug("response reader received EOF.");
                    if( !shutdownReceived ) {
                        Logger.error("response reader never received a shutdown response.");
                    }
                    continue;
                }
                if( line.isEmpty() ) {
                    continue;
                }
                // Each raw line is handed to the capture consumer before parsing, so lines that
                // fail to parse are captured too.
                responseCaptureProcessor.accept(line);
                final var object = objectReader.readValue(line, VoiceBoxMessage.class);

                if( object instanceof VbtxDownloadResponse) {
                    final var dlResponse = (VbtxDownloadResponse)object;
                    // Uses remove rather than get, so each request completes at most once; a
                    // second response with the same id is reported as unknown.
                    final var pair = responseFutureMap.remove(dlResponse.requestId);
                    if (null != pair) {
                        final var future = pair.right;
                        future.complete(Pair.of(pair.left, dlResponse));
                    } else {
                        Logger.error("Received an unknown DownloadResponse with id: " + dlResponse.requestId);
                    }
                } else if( object instanceof VbtxShutdownResponse ) {
                    shutdownReceived = true;
                    final var shutdownResponse = (VbtxShutdownResponse)object;
                    Logger.debug("received shutdown response from vbtx id: " + shutdownResponse.requestId);
                    if( !this.responseFutureMap.isEmpty() ) {
                        Logger.error("received shutdown response from vbtx with missing downloads");
                    }
                }

            } catch( IOException iox ) {
                Logger.error(iox.getMessage(), iox);
                Logger.error("************************************************************************");
                Logger.error(line);
                Logger.error("************************************************************************");
            }
        }
        Logger.debug("response reader is finished");
    }

    /**
     * Each line is expected to start with a level tag, and the fixed substring offsets strip the
     * tag plus one separator. INFO and WARN are first tried with a leading space: " INFO x" drops
     * 6 characters, while "INFO x" drops 5, and both yield "x". A line with no known tag is logged
     * whole as a warning.
     */
    public void runStdErrReader() {
        boolean loop = true;
        while(loop) {
            try {
                final var line = errorReader.readLine();
                if( null == line ) {
                    loop = false;
                    Logger.debug("stderr (logging) reader received EOF.");
                    continue;
                }
                if( line.isEmpty()) {
                    continue;
                }

                if( line.startsWith("DEBUG") ) {
                    Logger.debug(line.substring(6));
                } else if( line.startsWith("TRACE")) {
                    Logger.extreme(line.substring(6));
                } else if( line.startsWith(" INFO")) {
                    Logger.info(line.substring(6));
                } else if( line.startsWith(" WARN")) {
                    Logger.warn(line.substring(6));
                } else if( line.startsWith("ERROR")) {
                    Logger.error(line.substring(6));
                } else if( line.startsWith("INFO") ) {
                    Logger.info(line.substring(5));
                } else if( line.startsWith("WARN" )) {
                    Logger.warn(line.substring(5));
                } else {
                    Logger.error("received an unknown log level");
                    Logger.warn("*******>>"+line+"<<*******");
                }

            } catch( IOException iox ) {
                Logger.warn(iox.getMessage());
            }
        }
        Logger.debug("stderr (logging) reader is finished");
    }

    /**
     * Polls every 200 ms until the process exits, ignoring interrupts. It then waits up to 10
     * seconds for both readers, so responses still in the stream can complete their futures before
     * the rest are failed.
     */
    private void runWatchDog(CompletableFuture<Void> finishedFuture) {
        while(this.process.isAlive()) {
            try {
                this.process.waitFor(200L, TimeUnit.MILLISECONDS);
            } catch( InterruptedException ix ) {
                // ignore
            }
        }
        final var exitCode = this.process.exitValue();
        try {
            Logger.debug("vbtx-rs watchdog is waiting on the readers");
            this.countDownLatch.await(10L, TimeUnit.SECONDS);
            Logger.debug("vbtx-rs watchdog is finished waiting on the readers");
        } catch (InterruptedException e) {
        }

        // if we have any futures, we need to release them to
        // prevent the main thread from blocking on their signals.
        if( hasDownloadsRemaining() ) {
            // Each future still open is failed with a VbtxDownloadRequestException wrapping the
            // exit code. The caller's get then reports it as an ExecutionException.
            for( var entry : this.responseFutureMap.values()) {
                final var future = entry.right;
                if( !future.isDone() ) {
                    final var cause = new VbtxProcessException(exitCode, null);
                    final var ex = new VbtxDownloadRequestException(entry.left, cause);
                    future.completeExceptionally(ex);
                }
            }
        }

        // Exit code 0 completes the finished future normally. Any other code fails it with a
        // VbtxProcessException carrying that code.
        if( exitCode == 0 ) {
            finishedFuture.complete(null);
        } else {
            finishedFuture.completeExceptionally(new VbtxProcessException(exitCode, null));
        }
        Logger.debug("vbtx-rs completed with exit code: " + exitCode);
        Logger.debug("vbtx-rs watchdog is exiting");
        // Interrupts any task still running, and the pool then accepts no new tasks.
        this.executorService.shutdownNow();
    }

    @Override
    public synchronized Future<Void> start() {
        final var finishedFuture = new CompletableFuture<Void>();
        if( null != process  ) {
            finishedFuture.completeExceptionally(new IllegalStateException("VtxRunner is already running"));
            return finishedFuture;
        }

        // Defaults to -v. An empty value also becomes -v, and a missing leading dash is added, so
        // "vv" becomes "-vv".
        var vbtxVerbosity = System.getProperty("vbtx.verbosity", "-v");
        if( vbtxVerbosity.isEmpty() ) {
            vbtxVerbosity = "-v";
        }
        if( !vbtxVerbosity.startsWith("-")) {
            vbtxVerbosity = "-" + vbtxVerbosity;
        }

        // Boolean.getBoolean is true only when the property equals "true", ignoring case. A new
        // temp capture file is made on each start; if creating it fails, the error is logged and
        // the previous consumer is kept.
        if( Boolean.getBoolean("vbtx.capture.command") ) {
            try {
                final var outputPath = Files.createTempFile("command-capture", ".json");
                Logger.info("Command capture file is located at: "+outputPath);
                this.commandCaptureProcessor = new LineCaptureProcessor(outputPath);
            } catch( Exception ex ) {
                Logger.error("could not create a command capture file: " + ex.getMessage());
            }
        }
        if( Boolean.getBoolean("vbtx.capture.response") ) {
            try {
                final var outputPath = Files.createTempFile("response-capture", ".json");
                Logger.info("Response capture file is located at: "+outputPath);
                // With vbtx.trace also set, each response is echoed to stderr with a prefix as
                // well as written to the file.
                if( Boolean.getBoolean("vbtx.trace")) {
                    this.responseCaptureProcessor = new LineCaptureProcessor(outputPath, System.err, "response received: ");
                } else {
                    this.responseCaptureProcessor = new LineCaptureProcessor(outputPath);
                }
            } catch( Exception ex ) {
                Logger.error("could not create a response capture file: " + ex.getMessage());
            }
        }

        try {
            final var destinationPath = CoreFileUtil.localConfigHome().toPath();
            // The executable is extracted into the local config home and then launched in service
            // mode with the chosen verbosity.
            final var executablePath =
                    this.toolExtractor.extract("transporter.vbtx", "vbtx.rust", destinationPath);
            final var processBuilder = new ProcessBuilder()
                    .command(executablePath.toString(), "service", vbtxVerbosity, "--without-time");
            this.process = processBuilder.start();
            this.commandWriter = new PrintWriter(this.process.getOutputStream());
            this.responseReader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
            this.errorReader = new BufferedReader(new InputStreamReader(this.process.getErrorStream()));
            // Created before the readers are submitted, so their finally blocks always have a
            // latch to count down; preflight_send also checks for it.
            this.countDownLatch = new CountDownLatch(2);
            this.executorService.submit(() -> {
                try {
                    runResponseReader();
                } finally {
                    this.countDownLatch.countDown();
                }
            });
            this.executorService.submit(() -> {
                try {
                    runStdErrReader();
                } finally {
                    this.countDownLatch.countDown();
                }
            });
            this.executorService.submit(() -> {
                runWatchDog(finishedFuture);
            });

        } catch (Exception ex) {
            // A failure while extracting or launching is reported through the returned future
            // instead of being thrown.
            finishedFuture.completeExceptionally(ex);
        }
        return finishedFuture;
    }

    /**
     * Throws IllegalStateException before start or after the process has exited; send turns that
     * into a false result.
     */
    void preflight_send() {
        if( null == this.process ) {
            throw new IllegalStateException("process has not been started yet.");
        }
        if( null == this.countDownLatch ) {
            throw new IllegalStateException("countDownLatch is not initializaed");
        }
        if( !this.process.isAlive() ) {
            throw new IllegalStateException("process is no longer running");
        }
    }

    @Override
    public synchronized boolean send(VoiceBoxMessage message) {
        try {
            preflight_send();
        } catch( IllegalStateException isx ) {
            Logger.warn("Message send failed: " + isx.getMessage());
            return false;
        }
        try {
            final var s = this.objectWriter.writeValueAsString(message);
            this.commandWriter.println(s);
            this.commandWriter.flush();
            this.commandCaptureProcessor.accept(s);
            return true;
        } catch( IOException iox ) {
            return false;
        }
    }

    @Override
    public synchronized Future<Pair<VbtxDownloadRequest, VbtxDownloadResponse>>
        download(@Nonnull VbtxDownloadRequest downloadRequest) {

        // On a failed send the returned future has already failed with a
        // VbtxDownloadRequestException whose cause is null. Otherwise it stays open until a
        // response arrives or the watchdog fails it.
        final var completableFuture = new CompletableFuture<Pair<VbtxDownloadRequest, VbtxDownloadResponse>>();
        try {
            // The future is registered before the send, so a response arriving quickly still
            // finds it; the entry is removed again if the send fails.
            this.responseFutureMap.put(downloadRequest.id, Pair.of(downloadRequest, completableFuture));
            if (!send(downloadRequest)) {
                this.responseFutureMap.remove(downloadRequest.id);
                completableFuture.completeExceptionally(new VbtxDownloadRequestException(downloadRequest, null));
            }
        } catch (Exception ex) {
            this.responseFutureMap.remove(downloadRequest.id);
            completableFuture.completeExceptionally(new VbtxDownloadRequestException(downloadRequest, ex));
        }

        return completableFuture;
    }

    @Override
    public boolean hasDownloadsRemaining() {
        // True while any entry is in the map, including entries the watchdog has already failed.
        return !this.responseFutureMap.isEmpty();
    }

    @Override
    public boolean isStopped() {
        // Becomes true once the pool has terminated, which needs the watchdog's shutdownNow and
        // the end of all three tasks.
        return this.executorService.isTerminated();
    }
}
