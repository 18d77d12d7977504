package com.apple.transporter.core.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksummedFramedFileContentTest {

    @Test
    void eachPartSendsOnlyItsOwnBytes(@TempDir Path dir) throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Path file = Files.write(dir.resolve("a.bin"), data);

        for (int offset : new int[] { 0, 40, 80 }) {
            int size = Math.min(40, data.length - offset);
            ChecksummedFramedFileContent<Object> content = new ChecksummedFramedFileContent<>("application/octet-stream", file.toFile(), offset, size, "MD5");
            try (InputStream in = content.getInputStream()) {
                assertArrayEquals(Arrays.copyOfRange(data, offset, offset + size), in.readAllBytes());
            }
        }
    }

    @Test
    void aPartToTheEndDeclaresTheLengthItSends(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("a.bin"), new byte[100]);
        ChecksummedFramedFileContent<Object> content = new ChecksummedFramedFileContent<>("application/octet-stream", file.toFile(), 40, -1, "MD5");

        try (InputStream in = content.getInputStream()) {
            assertEquals(content.getLength(), in.readAllBytes().length);
        }
    }
}
