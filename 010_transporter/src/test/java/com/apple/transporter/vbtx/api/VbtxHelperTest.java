/*
 * Exercises VbtxHelper's summary: results are collected per request with a vendor ID, then
 * generateDownloadSummary prints one line per request to the given stream and decides whether to
 * throw. The two cases compare a file marked ERROR with a checksum-mismatch message against files
 * that are all OK plus an extra exception passed in directly.
 */
package com.apple.transporter.vbtx.api;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VbtxHelperTest {

    /**
     * Builds a one-file request whose file ID is the request ID plus "-1", the same ID that
     * response() gives its file status, so the helper can pair the two.
     */
    static VbtxDownloadRequest request(String id) {
        VbtxFileDownload file = new VbtxFileDownload();
        file.id = id + "-1";
        file.fileName = "part.mp3";
        file.fileSize = 10L;
        VbtxDownloadRequest request = new VbtxDownloadRequest();
        request.id = id;
        request.rootPath = "/books/" + id;
        request.downloads = List.of(file);
        return request;
    }

    /**
     * The statistic reports 10 bytes moved, the same as the request's file size, and none lost.
     */
    static VbtxDownloadResponse response(String id, VbtxFileStatus.Status status, Set<String> errors) {
        VbtxFileStatus fileStatus = new VbtxFileStatus();
        fileStatus.id = id + "-1";
        fileStatus.status = status;
        fileStatus.errorMessages = errors;
        fileStatus.statistic = new VbtxStatistic();
        fileStatus.statistic.bytesTransferred = 10L;
        fileStatus.statistic.bytesLost = 0L;
        fileStatus.statistic.durationSecs = 1.0;
        VbtxDownloadResponse response = new VbtxDownloadResponse();
        response.requestId = id;
        response.durationSecs = 1.0;
        response.fileStatuses = List.of(fileStatus);
        return response;
    }

    @Test
    void aChecksumFailureMakesTheSummaryFail() {
        VbtxHelper helper = new VbtxHelper("audiobook");
        helper.collectDownloadResult(request("a"), response("a", VbtxFileStatus.Status.OK, null), "A");
        helper.collectDownloadResult(request("b"),
                response("b", VbtxFileStatus.Status.ERROR, Set.of("plaintext checksum mismatch")), "B");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // No extra exceptions are passed, so the throw comes from the collected ERROR result
        // alone.
        assertThrows(VbtxDownloadException.class,
                () -> helper.generateDownloadSummary(new PrintStream(out, true, StandardCharsets.UTF_8), List.of()));

        // The summary is read after the throw, so these checks show each line is written before
        // the exception; the texts must match exactly, including the two spaces before the error
        // message.
        String summary = out.toString(StandardCharsets.UTF_8);
        assertTrue(summary.contains("Download successful for the audiobook with vendor ID: A to path: /books/a."), summary);
        assertTrue(summary.contains("9101 Could not download the audiobook for vendor ID: B"), summary);
        assertTrue(summary.contains("9102 Could not download the part.mp3 file at path: /books/b -  plaintext checksum mismatch"), summary);
    }

    @Test
    void otherErrorsAloneDoNotFailTheSummary() {
        VbtxHelper helper = new VbtxHelper("audiobook");
        helper.collectDownloadResult(request("a"), response("a", VbtxFileStatus.Status.OK, null), "A");

        assertDoesNotThrow(() -> helper.generateDownloadSummary(
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8),
                List.of(new Exception("metadata.json could not be written"))));
    }
}
