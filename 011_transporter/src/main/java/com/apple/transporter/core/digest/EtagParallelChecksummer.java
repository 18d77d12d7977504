package com.apple.transporter.core.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * Rebuilds the parallel checksum of a file from the entity tags (hex part digests, in part order)
 * returned for its uploaded parts.
 */
public class EtagParallelChecksummer {
    private final String algorithm;

    public EtagParallelChecksummer(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * "hex-count-partSize" of the digest over the decoded part digests; quotes around a tag are
     * ignored.
     */
    public String compute(List<String> etags, long partSize) {
        final MessageDigest messageDigest;
        try {
            // The name must be a JCA digest name such as "MD5". An unknown name throws
            // IllegalArgumentException.
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Unknown checksum algorithm: " + algorithm, ex);
        }
        for (String etag : etags) {
            // Tags are digested in list order. A tag that is not valid hex throws
            // IllegalArgumentException.
            messageDigest.update(HexFormat.of().parseHex(etag.replace("\"", "")));
        }
        // The count is the number of tags. An empty list gives the digest of no bytes with count
        // 0.
        return new CompositeChecksum(algorithm, HexFormat.of().formatHex(messageDigest.digest()), etags.size(), partSize).toString();
    }
}
