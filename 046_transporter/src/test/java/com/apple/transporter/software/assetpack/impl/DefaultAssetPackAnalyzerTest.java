/*
 * Tests the analysis of an asset pack file whose id comes only from the assetPackID system
 * property. Each test writes a small file into a temporary folder, runs the analyzer and inspects
 * the returned Result. The property is cleared after each test, so one test's id never leaks into
 * another.
 */
package com.apple.transporter.software.assetpack.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.results.api.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The asset pack analysis where the archive tool is missing (Linux): the id comes from -assetPackID.
 */
class DefaultAssetPackAnalyzerTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        System.clearProperty("assetPackID");
    }

    @Test
    void takesTheIdFromTheCommandLine() throws Exception {
        Path aar = Files.writeString(dir.resolve("Levels.aar"), "abc");
        // The spaces around the id are deliberate; the expected id Levels shows that the analyzer
        // trims them.
        System.setProperty("assetPackID", " Levels ");

        Result<AnalyzerResult, AnalysisException> result = new DefaultAssetPackAnalyzer().analyze(new FileWrapper(aar));

        assertTrue(result.didSucceed(), () -> String.valueOf(result.getException()));
        // A second analyzer reads the values, so they must come from the result and not from state
        // kept in the instance that did the analysis.
        DefaultAssetPackAnalyzer analyzer = new DefaultAssetPackAnalyzer();
        assertEquals("Levels", analyzer.getAssetPackID(result.orElseThrow()));
        // The expected MD5 hex is that of the content written to the file above.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", analyzer.getAssetFileMD5(result.orElseThrow()));
        assertEquals("com.apple.archive", analyzer.getAssetFileUTI(result.orElseThrow()));
    }

    @Test
    void withoutAnIdTheAnalysisFails() throws Exception {
        Path aar = Files.writeString(dir.resolve("Levels.aar"), "abc");

        Result<AnalyzerResult, AnalysisException> result = new DefaultAssetPackAnalyzer().analyze(new FileWrapper(aar));

        assertTrue(result.didFail());
        // The failure message must point the user to the -assetPackId option.
        assertTrue(result.getException().getMessage().contains("-assetPackId"));
    }

    @Test
    void onlyAarFilesAreAssetPacks() throws Exception {
        Path zip = Files.writeString(dir.resolve("Levels.zip"), "abc");
        System.setProperty("assetPackID", "Levels");

        Result<AnalyzerResult, AnalysisException> result = new DefaultAssetPackAnalyzer().analyze(new FileWrapper(zip));

        assertTrue(result.didFail());
        // The file name decides: the same bytes under a .zip name are refused, and the message
        // names the expected extension.
        assertTrue(result.getException().getMessage().contains("'.aar'"));
    }
}
