/*
 * Checks how VbtxDownloadResponseCollector turns one response into a set of destination paths with
 * success flags, stored under the key given when collecting.
 */
package com.apple.transporter.vbtx.impl;

import com.apple.transporter.core.util.Pair;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;
import com.apple.transporter.vbtx.api.VbtxDownloadResponse;
import com.apple.transporter.vbtx.api.VbtxFileDownload;
import com.apple.transporter.vbtx.api.VbtxFileStatus;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VbtxDownloadResponseCollectorTest {

    private static VbtxFileDownload file(String id, String name) {
        VbtxFileDownload f = new VbtxFileDownload();
        f.id = id;
        f.fileName = name;
        return f;
    }

    private static VbtxFileStatus status(String id, VbtxFileStatus.Status s, Set<String> errors) {
        VbtxFileStatus st = new VbtxFileStatus();
        st.id = id;
        st.status = s;
        st.errorMessages = errors;
        return st;
    }

    @Test
    void eachFileIsMarkedByItsOwnStatusAndFilesWithoutStatusAreLeftOut() {
        VbtxDownloadRequest request = new VbtxDownloadRequest();
        request.rootPath = "/dl";
        // File "3" gets no status below and so must be absent from the result.
        request.downloads = List.of(file("1", "linux.sh"), file("2", "mac.pkg"), file("3", "win.exe"));
        VbtxDownloadResponse response = new VbtxDownloadResponse();
        // Statuses are listed out of request order, so pairing has to go by file ID; file "2" is
        // OK yet carries an error message, which is enough to flag it false.
        response.fileStatuses = List.of(
                status("2", VbtxFileStatus.Status.OK, Set.of("checksum mismatch")),
                status("1", VbtxFileStatus.Status.OK, null));
        VbtxDownloadResponseCollector collector = new VbtxDownloadResponseCollector();

        collector.collectDownloadResult(request, response, "itmstransporter.installer");

        // Each path is the root path joined with the file name; a key never collected yields an
        // empty Optional.
        assertEquals(Optional.of(Set.of(Pair.of(Path.of("/dl/linux.sh"), true), Pair.of(Path.of("/dl/mac.pkg"), false))),
                collector.downloadedFilesForId("itmstransporter.installer"));
        assertEquals(Optional.empty(), collector.downloadedFilesForId("other"));
    }
}
