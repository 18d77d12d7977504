package com.apple.transporter.core.io;

/**
 * A computer for file parts sizes based on the file size.
 * A functional interface that implementers can provide their
 * own implementation. The most basic implementation would
 * be just residual bytes and then blocks of a specific
 * size, or controlling the number of parts and dividing
 * the file size accordingly. A more flexible approach
 * would dynamically choose a part size depending on the
 * file size.
 */
@FunctionalInterface
public interface PartSizeComputer {

    /**
     * Compute the part size given the file size.
     * @param fileSize file size.
     * @return part size. May be 0 if very small file size is given.
     */
    long computePartSize(long fileSize);

    /**
     * Validate the structure of the PartSizeComputer with a small file size.
     * @return true if the computed part size is not 0.
     */
    default boolean validate() {
        // Probes with a 1-byte file; a computer returning 0 there would give zero-sized parts.
        return 0 != computePartSize(1);
    }
}
