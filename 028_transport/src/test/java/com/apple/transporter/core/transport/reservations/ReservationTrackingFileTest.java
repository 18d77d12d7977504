package com.apple.transporter.core.transport.reservations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.transporter.core.transport.TransportPackageReporter;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReservationTrackingFileTest {

    /** A resumed upload reports the parts it already sent: full parts, and the short last part. */
    @Test
    void resumeReportsTheUploadedPartsWithTheLastPartShorter(@TempDir Path dir) throws Exception {
        final Path asset = Files.write(dir.resolve("asset.bin"), new byte[10]);
        final Path root = dir.resolve("reservations");
        try (ReservationTrackingFile rtf = ReservationTrackingFile.create(root, "HTTP", "pkg-1", "MD5")) {
            final TrackedReservation tr = new TrackedReservation().setFilePath(asset).setFileSize(10L).setPartSize(4)
                    .setChecksumAlgorithm("MD5").setChecksum("x").setReservationType("HTTP").setReservationId("r1");
            rtf.addReservation(tr);
            rtf.setEtag(tr, "etag-1", 1);
            rtf.setEtag(tr, "etag-3", 3);
        }

        final List<ReservationTrackingFile> found = ReservationTrackingFile.findTrackingFiles(root, "http", "PKG-1");
        assertEquals(1, found.size(), "an incomplete upload leaves its tracking file");
        final ReservationTrackingFile loaded = found.get(0);
        assertTrue(loaded.isRestart());

        final Map<Long, Long> reported = new TreeMap<>();
        loaded.updatePackageReporter(recordingReporter(reported));
        assertEquals(Map.of(1L, 4L, 3L, 2L), reported);
        loaded.close();
    }

    @Test
    void aFileThatChangedSizeInvalidatesAndRemovesTheTrackingFile(@TempDir Path dir) throws Exception {
        final Path asset = Files.write(dir.resolve("asset.bin"), new byte[10]);
        final Path root = dir.resolve("reservations");
        final Path trackingFile;
        try (ReservationTrackingFile rtf = ReservationTrackingFile.create(root, "HTTP", "pkg 2", "MD5")) {
            rtf.addReservation(new TrackedReservation().setFilePath(asset).setFileSize(10L).setPartSize(4)
                    .setChecksumAlgorithm("MD5").setChecksum("x").setReservationType("HTTP").setReservationId("r2"));
            trackingFile = rtf.getTrackingFilePath();
        }
        Files.write(asset, new byte[11]);

        final ReservationTrackingFile loaded = ReservationTrackingFile.load(trackingFile);
        assertFalse(loaded.isValid());
        assertFalse(Files.exists(trackingFile));
    }

    private static TransportPackageReporter recordingReporter(Map<Long, Long> partSizes) {
        return (TransportPackageReporter) Proxy.newProxyInstance(TransportPackageReporter.class.getClassLoader(),
                new Class<?>[] {TransportPackageReporter.class}, (proxy, method, args) -> {
                    if (method.getName().equals("previouslyTransferred")) {
                        partSizes.put((Long) args[1], (Long) args[2]);
                    }
                    return null;
                });
    }
}
