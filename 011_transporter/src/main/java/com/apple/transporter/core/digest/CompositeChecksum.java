package com.apple.transporter.core.digest;

/**
 * A parallel (part-wise) checksum: the digest of the concatenated part digests, the number of
 * parts and the part size. Its text form is "hex-partCount-partSize".
 */
public record CompositeChecksum(String algorithm, String digest, long partCount, long partSize) {

    @Override
    public String toString() {
        // The algorithm is left out. Digest "ab12" with 3 parts of 1048576 bytes gives
        // "ab12-3-1048576".
        return digest + "-" + partCount + "-" + partSize;
    }
}
