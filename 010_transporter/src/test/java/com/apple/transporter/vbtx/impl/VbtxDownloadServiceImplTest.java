/*
 * Drives VbtxDownloadServiceImpl.execute with stub delegates and shows that failures come back
 * inside DownloadResults instead of being thrown. One case fails validation before the request or
 * runner is touched; the other injects a stub VoiceBoxRunner whose only download fails, and
 * expects that failure as the reported exception.
 */
package com.apple.transporter.vbtx.impl;

import com.apple.transporter.core.util.Pair;
import com.apple.transporter.download.api.DownloadResults;
import com.apple.transporter.download.api.DownloadServiceDelegate;
import com.apple.transporter.download.api.RequestValidationException;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;
import com.apple.transporter.vbtx.api.VbtxDownloadRequestException;
import com.apple.transporter.vbtx.api.VbtxDownloadResponse;
import com.apple.transporter.vbtx.api.VbtxFileDownload;
import com.apple.transporter.vbtx.api.VoiceBoxMessage;
import com.apple.transporter.vbtx.api.VoiceBoxRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VbtxDownloadServiceImplTest {

    @Test
    void anInvalidRequestFailsBeforeAnythingIsCreatedOrStarted(@TempDir Path tmp) {
        Path destination = tmp.resolve("installer");
        // request() throws AssertionError, so the test also proves validateRequest runs first and
        // that a failed validation ends execute before the request is fetched.
        DownloadServiceDelegate<VbtxDownloadRequest> delegate = new DownloadServiceDelegate<>() {
            public String assetTypeName() { return "Software Download"; }
            public Path destinationPath() { return destination; }
            public Map<String, List<String>> headers() { return Map.of(); }
            public VbtxDownloadRequest request() { throw new AssertionError("request() must not be called"); }
            public String vendorId(VbtxDownloadRequest request) { return "N/A"; }
            public String threadFactoryName() { return "test"; }
            public void validateRequest() throws RequestValidationException {
                RequestValidationException ex = new RequestValidationException("SoftwareDownloadRequest has errors.");
                ex.addError("The manifest URL was not provided.");
                throw ex;
            }
        };

        // No runner is set: reaching it would fail with a NullPointerException instead.
        DownloadResults results = new VbtxDownloadServiceImpl().execute(delegate);

        // The reported exception is the RequestValidationException itself, not a wrapper, and the
        // destination directory was never created.
        assertTrue(results.didFail());
        assertInstanceOf(RequestValidationException.class, results.getException().orElseThrow());
        assertFalse(Files.exists(destination));
    }

    @Test
    void aFailedDownloadIsReportedInTheResults(@TempDir Path tmp) throws Exception {
        VbtxFileDownload file = new VbtxFileDownload();
        file.id = "F1";
        file.fileName = "installer.sh";
        file.fileSize = 1L;
        VbtxDownloadRequest request = new VbtxDownloadRequest();
        request.id = "R1";
        request.rootPath = tmp.toString();
        // A single one-byte file under the temp directory, so the service has exactly one download
        // to pass to the runner.
        request.downloads = List.of(file);
        DownloadServiceDelegate<VbtxDownloadRequest> delegate = new DownloadServiceDelegate<>() {
            public String assetTypeName() { return "Software Download"; }
            public Path destinationPath() { return tmp; }
            public Map<String, List<String>> headers() { return Map.of(); }
            public VbtxDownloadRequest request() { return request; }
            public String vendorId(VbtxDownloadRequest request) { return "N/A"; }
            public String threadFactoryName() { return "test"; }
            public void validateRequest() { }
        };
        // The tool answers the download with a failure and exits normally.
        VoiceBoxRunner runner = new VoiceBoxRunner() {
            // The future fails at once with a VbtxDownloadRequestException naming the request,
            // with null as its second argument.
            public Future<Pair<VbtxDownloadRequest, VbtxDownloadResponse>> download(VbtxDownloadRequest r) {
                return CompletableFuture.failedFuture(new VbtxDownloadRequestException(r, null));
            }
            // The rest describe a runner that has nothing queued, reports itself stopped, accepts
            // every send and finishes starting at once.
            public boolean hasDownloadsRemaining() { return false; }
            public void setCommandCaptureProcessor(Consumer<String> processor) { }
            public void setResponseCaptureProcessor(Consumer<String> processor) { }
            public Future<Void> start() { return CompletableFuture.completedFuture(null); }
            public boolean send(VoiceBoxMessage command) { return true; }
            public boolean isStopped() { return true; }
        };
        VbtxDownloadServiceImpl service = new VbtxDownloadServiceImpl();
        // The runner goes into the private field voiceBoxRunner by reflection; renaming that field
        // makes getDeclaredField throw NoSuchFieldException and this test fail before execute
        // runs.
        var field = VbtxDownloadServiceImpl.class.getDeclaredField("voiceBoxRunner");
        field.setAccessible(true);
        field.set(service, runner);

        DownloadResults results = service.execute(delegate);

        // The failed future's cause surfaces as the results' exception with its own type, not
        // wrapped in an ExecutionException and not thrown.
        assertTrue(results.didFail());
        assertInstanceOf(VbtxDownloadRequestException.class, results.getException().orElseThrow());
    }
}
