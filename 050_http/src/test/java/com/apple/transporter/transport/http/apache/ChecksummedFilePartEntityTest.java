/*
 * Tests ChecksummedFilePartEntity against a file of seeded random bytes. A part in the middle of
 * the file must be written byte for byte and hashed with MD5 on each of two writes. A part that
 * runs past the end of a file must fail with EOFException.
 */
package com.apple.transporter.transport.http.apache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.apple.transporter.core.transport.util.DefaultThroughputMonitor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksummedFilePartEntityTest {

    @Test
    void writesThePartAndDigestsExactlyItsBytesOnEveryWrite(@TempDir Path dir) throws Exception {
        final byte[] content = new byte[300_000];
        new Random(7).nextBytes(content);
        final Path file = Files.write(dir.resolve("asset.bin"), content);
        final int offset = 100_000;
        // 150,001 is not a multiple of the 64 KiB buffer, so the last chunk is short. The part
        // ends at 250,001, inside the 300,000-byte file.
        final int size = 150_001;
        final byte[] part = Arrays.copyOfRange(content, offset, offset + size);
        // Sums the byte counts the monitor reports over both writes.
        final AtomicLong reported = new AtomicLong();

        final ChecksummedFilePartEntity<Object> entity = new ChecksummedFilePartEntity<>(file, offset, size,
                ContentType.APPLICATION_OCTET_STREAM, "MD5")
                .withThroughputMonitor(new DefaultThroughputMonitor(reported::addAndGet));

        for (int attempt = 1; attempt <= 2; attempt++) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            entity.writeTo(out);
            assertArrayEquals(part, out.toByteArray());
            // A matching digest on the second pass shows the digest restarted rather than carrying
            // bytes over from the first write.
            assertArrayEquals(MessageDigest.getInstance("MD5").digest(part), entity.getDigestBytes());
        }
        // Both writes report all their bytes: 2 × 150,001 = 300,002.
        assertEquals(2L * size, reported.get());
        assertEquals(size, entity.getContentLength());
    }

    @Test
    void aPartBeyondTheEndOfTheFileFails(@TempDir Path dir) throws Exception {
        final Path file = Files.write(dir.resolve("short.bin"), new byte[10]);
        // Asks for bytes 5 to 14 of a 10-byte file, so the read runs out with 5 bytes left. A null
        // content type is accepted.
        final ChecksummedFilePartEntity<Object> entity = new ChecksummedFilePartEntity<>(file, 5, 10, null, "MD5");
        assertThrows(EOFException.class, () -> entity.writeTo(new ByteArrayOutputStream()));
    }
}
