package com.apple.transporter.core.digest;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * The part-wise digests of a file, present once the file has been digested in parts.
 */
public interface ParallelDigestInfo {
    Optional<String> getParallelChecksumAlgorithm();

    /**
     * This is the configured part size, which can be larger than the size in the composite text
     * for a small file.
     */
    long getParallelChecksumPartSize() throws IOException;

    /**
     * This is empty until every part has been digested.
     */
    Optional<List<ParallelDigestPartInfo>> getParallelPartChecksums();

    /**
     * The composite checksum text, "hex-partCount-partSize".
     */
    Optional<String> getParallelChecksum();
}
