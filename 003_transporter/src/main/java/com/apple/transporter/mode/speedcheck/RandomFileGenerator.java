/*
 * Creates a file of the requested size filled with random bytes, computes a multipart checksum
 * over it, and returns both as a SpeedCheckFile. generate refuses an existing file, checks usable
 * space on the nearest existing ancestor's file store and creates missing parent folders. It then
 * splits the file into parts sized by PartSizeStrategy.ASSET_REPO_V1, where each part normally
 * opens with its 8-byte part number followed by copies of one random block. Each part's MD5 is
 * collected, and the MD5 of those digests, the part count and the part size form the checksum
 * string. timedGenerate wraps generate and logs the elapsed time.
 */
package com.apple.transporter.mode.speedcheck;

import com.apple.transporter.core.io.PartSizeStrategy;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransportableFile;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.codec.digest.DigestUtils;

public class RandomFileGenerator {
    /**
     * Made absolute in the constructor so that getParent, used in generate and getUsableSpace, has
     * a parent to walk to even for a bare file name.
     */
    private final Path filePath;
    private final long fileSize;

    public RandomFileGenerator(@Nonnull Path filePath, long fileSize) {
        this.filePath = ParamCheck.requireNonNull(filePath, "filePath").toAbsolutePath();
        // A positive size is needed: zero would make minPartSize zero and the part count in
        // generate would divide by zero.
        this.fileSize = ParamCheck.requireGreaterThanZero(fileSize, "fileSize");
    }

    /**
     * Walks up from path to the nearest existing ancestor and reports that ancestor's file store,
     * so a target that does not exist yet can still be checked. For example, /a/b/c.bin with only
     * /a present measures the store of /a.
     */
    private Pair<FileStore, Long> getUsableSpace(@Nonnull Path path) throws IOException {
        if (Files.exists(path)) {
            FileStore fileStore = Files.getFileStore(path);
            return Pair.of(fileStore, fileStore.getUsableSpace());
        }
        return getUsableSpace(path.getParent());
    }

    /**
     * timedGenerate logs the time taken to generate file
     * @return TransportableFile
     * @throws IOException when files already exists or error creating file
     */
    public TransportableFile timedGenerate() throws IOException {
        Instant start = Instant.now();
        try {
            return generate();
        } finally {
            // Runs in finally, so the duration is logged even when generate throws.
            Duration duration = Duration.between(start, Instant.now());
            Logger.info("File generation took: " + duration.toMillis() + "ms");
        }
    }

    /**
     * generates a file with random data.  There's a check with getUsableSpace(Path path) to
     * stop the filling the hard disk.
     * Size of the write block has some randomness applied.
     *
     * @return TransportableFile
     * @throws IOException when files already exists or error creating file
     */
    public TransportableFile generate() throws IOException {
        // Only an existing regular file is rejected here; CREATE_NEW below still fails on any
        // other entry already at the path.
        if (Files.isRegularFile(filePath)) {
            throw new FileAlreadyExistsException(filePath.toString());
        }

        SecureRandom random = new SecureRandom();
        random.generateSeed(199);

        // nextInt(origin, bound) picks a block size from 7937 to 11938 inclusive.
        int blockSize = random.nextInt(7937, 11939);

        Pair<FileStore, Long> usableSpace = getUsableSpace(filePath);
        // One extra block is reserved on top of fileSize. For example, fileSize 1,000,000 with
        // blockSize 8,000 needs 1,008,000 usable bytes.
        if (usableSpace.right < fileSize + blockSize) {
            throw new IOException("Insufficient usable space available on: " + usableSpace.left.name());
        }

        Path parent = filePath.getParent();
        if (Files.exists(parent)) {
            if (!Files.isDirectory(parent)) {
                throw new IOException("parent is not a directory: " + parent);
            }
        } else {
            Files.createDirectories(parent);
        }

        Logger.debug("generating random file: " + filePath + " size: " + fileSize + " bufferSize: " + blockSize);
        byte[] block = new byte[blockSize];
        // One random block is generated and reused for every write, so the file repeats these
        // bytes between part counters.
        random.nextBytes(block);

        ByteBuffer blockBuffer = ByteBuffer.allocateDirect(blockSize);
        blockBuffer.put(block);
        // flip makes the buffer readable from 0 to blockSize; the slices taken below are views
        // starting at index 0.
        blockBuffer.flip();

        final long partSize = PartSizeStrategy.ASSET_REPO_V1.computePartSize(fileSize);
        final long minPartSize = Math.min(partSize, fileSize);
        // Ceiling division: fileSize 10 with minPartSize 4 gives 2 + 1 = 3 parts. When partSize
        // exceeds fileSize, minPartSize equals fileSize and there is exactly one part.
        final long expectedParts = (fileSize / minPartSize) + ((fileSize % minPartSize) == 0 ? 0 : 1);
        final MessageDigest digest = DigestUtils.getDigest("MD5");
        long partCounter = 0;

        try (FileChannel channel = FileChannel.open(filePath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            List<byte[]> checksums = new ArrayList<>();
            ByteBuffer partCounterBuffer = ByteBuffer.allocateDirect(8);
            long bytesWritten = 0;
            while (bytesWritten < fileSize) {
                long partBytesWritten = 0;
                while (partBytesWritten < minPartSize && bytesWritten < fileSize) {
                    // A chunk is at most blockSize + 8 bytes, which leaves room for the 8-byte
                    // counter plus a full block, and it never runs past the end of the file or the
                    // end of the part.
                    int bytesToWrite = (int) Math.min(blockSize + 8, fileSize - bytesWritten);
                    int partSizeToWrite = (int) Math.min(bytesToWrite, minPartSize - partBytesWritten);
                    // write first part counter if first thing
                    if (partBytesWritten == 0 && partSizeToWrite > 7) {
                        partCounter++;
                        partCounterBuffer.putLong(partCounter);
                        partCounterBuffer.flip();

                        int count = channel.write(partCounterBuffer);
                        partCounterBuffer.flip(); // rewind so the digest reads the same bytes
                        partBytesWritten += count;
                        bytesWritten += count;
                        partSizeToWrite -= count;
                        digest.update(partCounterBuffer);
                        // Flipping again leaves position 0 and limit 8, so the next part's putLong
                        // can write into the buffer.
                        partCounterBuffer.flip();
                    }

                    // After a counter, partSizeToWrite has already shrunk by 8. For example, a
                    // full chunk of blockSize + 8 leaves exactly blockSize block bytes.
                    int limit = Math.min(partSizeToWrite, blockSize);
                    // slice(0, limit) is a separate view, so blockBuffer's own position never
                    // moves and every chunk starts at the block's first byte.
                    ByteBuffer slice = blockBuffer.slice(0, limit);
                    int count = channel.write(slice);
                    // The flip after the write makes the slice readable from 0 up to the bytes
                    // actually written, so the digest covers exactly what reached the file.
                    slice.flip();
                    partBytesWritten += count;
                    bytesWritten += count;
                    digest.update(slice);
                    slice.flip();
                }

                // A part's MD5 is taken once the part is full or the file has ended; digest() also
                // resets the digest for the next part.
                byte[] partChecksum = digest.digest();
                digest.reset();
                checksums.add(partChecksum);

            }
            // The final value is an MD5 over the concatenated per-part MD5 bytes, not over the
            // file's contents.
            digest.reset();
            for (byte[] checksum : checksums)
                digest.update(checksum);

            // Both checks run inside the try, so the channel is closed before either exception
            // leaves; the written file stays on disk.
            if (bytesWritten > fileSize) {
                throw new IllegalStateException("BAD MATH: bytesWritten > fileSize. " + bytesWritten + " vs " + fileSize);
            }

            if (checksums.size() != expectedParts) {
                throw new IllegalStateException("BAD MATH: checksum count != expected part count." + checksums.size() + " vs. " + expectedParts);
            }
        }

        // The result is the hex digest, then partCounter, then partSize rather than minPartSize.
        // For example, a one-part file gives hex-1-partSize, even when partSize is larger than the
        // file.
        String seqChecksum = HexFormat.of().formatHex(digest.digest()) + "-" + partCounter + "-" + partSize;
        Logger.extreme("sequential md5 = " + seqChecksum);

        return new SpeedCheckFile(filePath.toFile(), seqChecksum);
    }
}
