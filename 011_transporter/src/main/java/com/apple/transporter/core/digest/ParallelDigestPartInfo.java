package com.apple.transporter.core.digest;

import com.apple.transporter.core.io.PartInfo;

/**
 * One part of a file and its digest; the composite entry has part number 0, the part size as its
 * size and the number of parts as its part count.
 */
public class ParallelDigestPartInfo implements PartInfo {
    private final long partNumber;
    private final long offset;
    private final long size;
    private final String algorithm;
    private final int partCount;
    /**
     * This is not final, because the four-argument constructor leaves it null for setDigest to
     * fill later.
     */
    private byte[] digest;

    public ParallelDigestPartInfo(long partNumber, long offset, long size, String algorithm) {
        this(partNumber, offset, size, algorithm, null, 0);
    }

    public ParallelDigestPartInfo(long partNumber, long offset, long size, String algorithm, byte[] digest, int partCount) {
        this.partNumber = partNumber;
        this.offset = offset;
        this.size = size;
        this.algorithm = algorithm;
        this.digest = digest;
        this.partCount = partCount;
    }

    @Override
    public long getPartNumber() {
        return partNumber;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * The array itself is returned, so changing it changes this part's digest.
     */
    public byte[] getDigest() {
        return digest;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }
}
