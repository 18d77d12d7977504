/*
 * Runs one download request through the runner and returns the outcome; failures are stored in the
 * returned collector instead of being thrown. The steps run in order: validation, then creating
 * the destination directory and checking that it is writable and has enough free space, then
 * starting the runner. The runner is then sent the download request followed at once by a shutdown
 * request. The service waits first for the download's future and then for the runner process to
 * exit. Each result goes both to the helper, which prints a summary at the end, and to the
 * collector handed back to the caller.
 */
package com.apple.transporter.vbtx.impl;

import com.apple.transporter.core.concurrent.NamedThreadFactory;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.download.api.DownloadResults;
import com.apple.transporter.download.api.DownloadService;
import com.apple.transporter.download.api.DownloadServiceDelegate;
import com.apple.transporter.download.api.RequestValidationException;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;
import com.apple.transporter.vbtx.api.VbtxDownloadRequestException;
import com.apple.transporter.vbtx.api.VbtxDownloadResponse;
import com.apple.transporter.vbtx.api.VbtxHelper;
import com.apple.transporter.vbtx.api.VbtxShutdownRequest;
import com.apple.transporter.vbtx.api.VoiceBoxRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(name = "vbtx.download.service")
public class VbtxDownloadServiceImpl implements DownloadService<VbtxDownloadRequest> {

    @Reference(target = "(component.name=vbtx-rs-runner)")
    private VoiceBoxRunner voiceBoxRunner;

    /**
     * Marks I/O failures raised by this class's own directory and space checks, each carrying a
     * readable message; it ends up as the collector's exception.
     */
    private static class KnownIOException extends IOException {
        public KnownIOException(String msg) {
            super(msg);
        }
    }

    @Override
    @Nonnull
    public DownloadResults execute(@Nonnull DownloadServiceDelegate<VbtxDownloadRequest> requestProvider) {
        Logger.extreme("Starting download(s)...");
        final var results = new VbtxDownloadResponseCollector();
        try {
            really_execute(requestProvider, results);
        } catch (Exception exception) {
            results.setException(exception);
            return results;
        } finally {
            Logger.extreme("download(s) complete.");
        }
        return results;
    }

    private void really_execute(DownloadServiceDelegate<VbtxDownloadRequest> serviceDelegate,
                                @Nonnull VbtxDownloadResponseCollector collector) {
        ParamCheck.requireNonNull(serviceDelegate, "serviceDelegate");
        // validate the request before starting any downloads.
        try {
            // A validation failure stops everything before any directory is created or the runner
            // is started. Each listed error is logged on its own line.
            serviceDelegate.validateRequest();
        } catch (RequestValidationException rvx) {
            collector.setException(rvx);
            Logger.error(rvx.getMessage());
            rvx.getErrors().forEach(Logger::error);
            return;
        }
        try {
            performDownloads(serviceDelegate, collector);
        } catch (Exception exception) {
            collector.setException(exception);
            Logger.error(exception.getMessage());
        }
    }

    protected void performDownloads(@Nonnull DownloadServiceDelegate<VbtxDownloadRequest> serviceDelegate,
                                    @Nonnull VbtxDownloadResponseCollector collector) throws Exception {

        final var destinationPath = serviceDelegate.destinationPath();
        // True only if this call made the directory, so cleanup never deletes a directory that was
        // already there.
        boolean wasCreated = false;
        // the destination path may not exist, so create it if needed.
        // if we have to create it, then mark wasCreated so we can clean up on error.
        if (Files.notExists(serviceDelegate.destinationPath())) {
            try {
                Files.createDirectories(destinationPath);
                wasCreated = true;
            } catch (IOException iox) {
                // The underlying IOException is replaced, and only the path reaches the message.
                throw new KnownIOException("Could not create destination path at: " + destinationPath);
            }
        }
        // the destination path exists, so make sure it is writable.
        if (!Files.isWritable(destinationPath)) {
            throw new KnownIOException("Cannot write files to the destination path at: " + destinationPath);
        }

        final var vbtxHelper = new VbtxHelper(serviceDelegate.assetTypeName());
        final var vbtxDownloadRequest = serviceDelegate.request();

        // If the space check fails, a directory made by this call is removed again. deleteIfExists
        // fails on a non-empty directory, and that failure is ignored so the space error is still
        // thrown.
        try {
            checkSpaceRequirements(destinationPath, vbtxDownloadRequest, serviceDelegate.requiredDiskSpaceFunction());
        } catch (IOException iox) {
            if (wasCreated) {
                try {
                    Files.deleteIfExists(destinationPath);
                } catch (IOException e) {
                    /* dont care */
                }
            }
            throw iox;
        }

        // Holds the single request under its id, so the error path can find the request named by
        // an exception's request id.
        final var downloadableItemMap =  Map.of(vbtxDownloadRequest.id, vbtxDownloadRequest);
        final var errors = new ArrayList<Exception>();

        // With one entry the pool size is min(1, 5) = 1.
        final var threadPool =
                Executors.newFixedThreadPool(Math.min(downloadableItemMap.size(), 5),
                                             new NamedThreadFactory(serviceDelegate.threadFactoryName()));
        try {
            // The runner must be started before download and send, because sending checks that the
            // process is running. The returned future completes when the process exits.
            final var finishedFuture = voiceBoxRunner.start();

            final var vbtxFutures = new ArrayList<Future<Pair<VbtxDownloadRequest, VbtxDownloadResponse>>>();
            final var vbtxFuture = voiceBoxRunner.download(vbtxDownloadRequest);
            vbtxFutures.add(vbtxFuture);

            // Written to the same command stream right after the download request, so it follows
            // the download. A failed send is only logged, and the method still waits for the
            // futures.
            final var shutdownRequest = new VbtxShutdownRequest();
            shutdownRequest.id = UUID.randomUUID().toString();
            Logger.debug("sending shutdown request to vbtx id: " + shutdownRequest.id);
            if( !voiceBoxRunner.send(shutdownRequest)) {
                Logger.error("could not send the shutdown request id: " + shutdownRequest.id);
            }

            // Check the status of all the futures
            for (var vbtxFuturePair : vbtxFutures) {
                try {
                    // Blocks until the runner's reader completes the future with a response, or
                    // until the watchdog fails it after the process exits.
                    final var pair = vbtxFuturePair.get();
                    final var request = pair.left;
                    final var response = pair.right;
                    final var vendorId = serviceDelegate.vendorId(request);

                    vbtxHelper.collectDownloadResult(request, response, vendorId);
                    collector.collectDownloadResult(request, response, vendorId);

                } catch (ExecutionException ex) {
                    final var cause = ex.getCause();
                    // This exception carries the request that failed; its id is looked up in the
                    // map to log which item could not be downloaded.
                    if( cause instanceof VbtxDownloadRequestException) {
                        final var downloadRequestException = (VbtxDownloadRequestException)cause;
                        final var downloadRequest = downloadRequestException.request;
                        final var downloadableItem = downloadableItemMap.get(downloadRequest.id);
                        Logger.error("Could not download: " + downloadableItem.id);
                    } else {
                        Logger.error("Unexpected exception: " + cause.getMessage(), cause);
                    }
                    // Stores the cause when it is an Exception; an Error cause falls back to the
                    // wrapping ExecutionException.
                    final Exception failure = cause instanceof Exception ? (Exception) cause : ex;
                    errors.add(failure);
                    collector.setException(failure);
                } catch (Exception ex) {
                    Logger.error("Unhandled exception: " + ex.getMessage(), ex);
                }
            }

            // Waits for the process to exit, retrying after interrupts until the future is done. A
            // non-zero exit, reported as an ExecutionException, is logged and ends the wait.
            do {
                try {
                    finishedFuture.get();
                } catch (ExecutionException ex) {
                    final var cause = ex.getCause();
                    Logger.error(cause.getMessage());
                    break;
                } catch (InterruptedException ix) {
                    // we'll get interrupted, but we want the proccess to finish
                }
            } while( !finishedFuture.isDone() );
        } catch( Exception ex ) {
            Logger.error("Unexpected exception, trying to download downloadableItem", ex);
            collector.setException(ex);
        } finally {
            threadPool.shutdown();
            // The summary is printed even after an error; the errors list holds the downloads that
            // failed.
            vbtxHelper.generateDownloadSummary(System.out, errors);
        }
    }

    /**
     * The delegate's function turns the per-file sizes into one total. For example, sizes 100 and
     * 200 with a plain sum need 300 bytes, and the check fails only when the total is larger than
     * the usable space of the file store holding destPath.
     */
    protected void checkSpaceRequirements(@Nonnull Path destPath,
                                          @Nonnull VbtxDownloadRequest downloadRequest,
                                          Function<List<Long>, Long> diskSpaceRequirementsFunc) throws IOException {
        ParamCheck.requireNonNull(destPath, "destPath");
        ParamCheck.requireNonNull(downloadRequest, "downloadRequest");
        ParamCheck.requireNonNull(diskSpaceRequirementsFunc, "diskSpaceRequirementsFunc");

        final var fileStore = Files.getFileStore(destPath);
        final var usableSpace = fileStore.getUsableSpace();
        final var fileSizeList = downloadRequest.downloads.stream().map(fd -> fd.fileSize).collect(Collectors.toList());
        final Long totalSpaceNeeded = diskSpaceRequirementsFunc.apply(fileSizeList);
        if (totalSpaceNeeded > usableSpace) {
            throw new KnownIOException(
                    "Insufficient space available at path: " + destPath +
                            " space needed: " + totalSpaceNeeded +
                            " space available: " + usableSpace);
        }
    }
}
