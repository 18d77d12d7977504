/*
 * Tests SoftwareAnalyzer on the asset-description route. Each test writes a plist into a temporary
 * directory and a three-byte App.ipa next to it. It points the process-wide assetDescription
 * system property at the plist, then checks the Result returned for the ipa. clear() removes the
 * property after each test so it cannot reach other tests in the same JVM.
 */
package com.apple.transporter.software.builds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.results.api.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analysis of a build from the asset description given with -assetDescription (the path taken
 * where swinfo cannot run).
 */
class SoftwareAnalyzerTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        System.clearProperty("assetDescription");
    }

    /**
     * Wraps the given XML as the value of packages inside a product-metadata dict. Callers pass
     * the whole array, so plist("<array/>") gives an empty package list.
     */
    private static String plist(String packages) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<plist version=\"1.0\"><dict><key>product-metadata</key><dict>"
                + "<key>packages</key>" + packages + "</dict></dict></plist>\n";
    }

    private Result<AnalyzerResult, AnalysisException> analyze(String plist) throws Exception {
        // The description always lands at AppStoreInfo.plist in the temp dir, the path the first
        // test expects back from filePath().
        Path description = Files.writeString(dir.resolve("AppStoreInfo.plist"), plist);
        // The ipa bytes are arbitrary; only values from the description are asserted on.
        Path ipa = Files.write(dir.resolve("App.ipa"), new byte[] {1, 2, 3});
        System.setProperty("assetDescription", description.toString());
        return new SoftwareAnalyzer().analyze(new FileWrapper(ipa));
    }

    @Test
    void readsTheFirstBundleOfTheFirstPackage() throws Exception {
        // One package with two bundles. Only the first bundle's keys are expected in otherInfo, so
        // the com.example.extension entry must not replace them.
        Result<AnalyzerResult, AnalysisException> result = analyze(plist("<array><dict><key>bundles</key><array>"
                + "<dict><key>bundle-identifier</key><string>com.example.app</string>"
                + "<key>CFBundleVersion</key><string>42</string>"
                + "<key>platform-display-name</key><string>iOS</string></dict>"
                + "<dict><key>bundle-identifier</key><string>com.example.extension</string></dict>"
                + "</array></dict></array>"));

        assertTrue(result.didSucceed());
        Map<String, Object> info = result.orElseThrow().otherInfo();
        assertEquals("com.example.app", info.get("bundle-identifier"));
        assertEquals("42", info.get("CFBundleVersion"));
        assertEquals(dir.resolve("AppStoreInfo.plist"), result.orElseThrow().filePath());
    }

    @Test
    void anEmptyPackageListIsAnAnalysisError() throws Exception {
        // A packages array with no entries is expected to give a failed Result rather than an
        // exception. The message names swinfo output even on this route.
        Result<AnalyzerResult, AnalysisException> result = analyze(plist("<array/>"));

        assertTrue(result.didFail());
        assertEquals("Could not locate the bundle information from the swinfo output.", result.getException().getMessage());
    }
}
