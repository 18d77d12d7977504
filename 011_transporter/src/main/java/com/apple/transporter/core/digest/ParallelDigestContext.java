/*
 * Gathers a file's part digests in the order they are added, and on finish digests them in that
 * order into a CompositeChecksum. Until finish runs, the composite, the part list and the checksum
 * text are all empty, while the algorithm and part size are known from construction.
 * ParallelDigestInputStream adds each part as it fills and calls finish at the end of its stream.
 */
package com.apple.transporter.core.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

/**
 * Collects the part digests of one file as they complete; the composite checksum exists once the
 * last part has been added and the context is finished.
 */
public class ParallelDigestContext implements ParallelDigestInfo {
    private final String algorithm;
    private final long partSize;
    private final List<ParallelDigestPartInfo> parts = new ArrayList<>();
    private CompositeChecksum compositeChecksum;

    public ParallelDigestContext(String algorithm, long partSize) {
        this.algorithm = algorithm;
        this.partSize = partSize;
    }

    void addPart(ParallelDigestPartInfo part) {
        parts.add(part);
    }

    /**
     * Rolls the part digests, in part order, into the composite digest.
     */
    void finish(long compositePartSize) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        parts.forEach(part -> messageDigest.update(part.getDigest()));
        // The text uses the part count and compositePartSize, not the configured partSize: with
        // 4-byte parts and min(partSize, totalBytes) passed in, a 10-byte file gives parts 4, 4
        // and 2 and "hex-3-4", while a 3-byte file gives "hex-1-3".
        compositeChecksum = new CompositeChecksum(algorithm, HexFormat.of().formatHex(messageDigest.digest()), parts.size(), compositePartSize);
    }

    public Optional<CompositeChecksum> getCompositeChecksum() {
        return Optional.ofNullable(compositeChecksum);
    }

    @Override
    public Optional<String> getParallelChecksumAlgorithm() {
        return Optional.of(algorithm);
    }

    @Override
    public long getParallelChecksumPartSize() {
        return partSize;
    }

    @Override
    public Optional<List<ParallelDigestPartInfo>> getParallelPartChecksums() {
        return null == compositeChecksum ? Optional.empty() : Optional.of(Collections.unmodifiableList(parts));
    }

    @Override
    public Optional<String> getParallelChecksum() {
        return getCompositeChecksum().map(CompositeChecksum::toString);
    }
}
