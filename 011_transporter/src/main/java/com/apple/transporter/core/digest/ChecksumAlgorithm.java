package com.apple.transporter.core.digest;

/**
 * Checksum algorithms named as the services send them; the constant name is the wire value.
 */
public enum ChecksumAlgorithm {
    /**
     * The constant names are the wire values, so renaming one breaks reading and writing.
     */
    MD5,
    SHA1,
    SHA256
}
