package com.apple.transporter.core.digest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.apple.transporter.core.io.FileWrapper;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParallelDigestTest {

    @Test
    void fileWrapperDigestsMatchMessageDigestAndTheParallelDigester(@TempDir Path dir) throws Exception {
        byte[] data = new byte[2500];
        new Random(7).nextBytes(data);
        Path file = Files.write(dir.resolve("asset.bin"), data);

        FileWrapper wrapper = new FileWrapper(file, size -> 1000, null);
        try (FileWrapper in = wrapper.openInputStream()) {
            in.transferTo(OutputStream.nullOutputStream());
        }

        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), wrapper.getDigest());

        // the composite is the MD5 of the three part MD5s (1000, 1000, 500 bytes)
        List<String> etags = new ArrayList<>();
        for (int offset = 0; offset < data.length; offset += 1000) {
            MessageDigest part = MessageDigest.getInstance("MD5");
            part.update(data, offset, Math.min(1000, data.length - offset));
            etags.add(HexFormat.of().formatHex(part.digest()));
        }
        String expected = new EtagParallelChecksummer("MD5").compute(etags, 1000);
        assertEquals(expected, wrapper.getCompositeChecksum().orElseThrow().toString());
        assertEquals(expected, wrapper.getParallelChecksum().orElseThrow());

        try (ParallelDigester digester = ParallelDigester.make("MD5", size -> 1000)) {
            List<ParallelDigester.Result> results = digester.compute(file, null).get();
            assertEquals(expected, results.get(results.size() - 1).getChecksum());
        }
    }

    /** A file smaller than a part: its composite names the one part's size, as a resumed upload's check recomputes it. */
    @Test
    void aFileSmallerThanAPartIsOnePartOfItsOwnSize(@TempDir Path dir) throws Exception {
        byte[] data = new byte[700];
        new Random(8).nextBytes(data);
        Path file = Files.write(dir.resolve("small.bin"), data);

        FileWrapper wrapper = new FileWrapper(file, size -> 1000, null);
        try (FileWrapper in = wrapper.openInputStream()) {
            in.transferTo(OutputStream.nullOutputStream());
        }

        String etag = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        assertEquals(new EtagParallelChecksummer("MD5").compute(List.of(etag), 700), wrapper.getParallelChecksum().orElseThrow());
    }
}
