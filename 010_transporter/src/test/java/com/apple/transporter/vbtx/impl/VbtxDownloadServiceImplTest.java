package com.apple.transporter.vbtx.impl;

import com.apple.transporter.download.api.DownloadResults;
import com.apple.transporter.download.api.DownloadServiceDelegate;
import com.apple.transporter.download.api.RequestValidationException;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VbtxDownloadServiceImplTest {

    @Test
    void anInvalidRequestFailsBeforeAnythingIsCreatedOrStarted(@TempDir Path tmp) {
        Path destination = tmp.resolve("installer");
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

        assertTrue(results.didFail());
        assertInstanceOf(RequestValidationException.class, results.getException().orElseThrow());
        assertFalse(Files.exists(destination));
    }
}
