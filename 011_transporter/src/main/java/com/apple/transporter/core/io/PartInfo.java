package com.apple.transporter.core.io;

/**
 * Describes basic information about file part. This is the "core" of
 * the info describing a file part, file sizes and offsets.
 */
public interface PartInfo {
    /**
     * Get the part number.
     * @return part number
     */
    long getPartNumber();

    /**
     * Get the offset relative to the beginning of the file.
     * @return offset
     */
    long getOffset();

    /**
     * Get the size of the part. For parts that are not
     * the last part of the file, the size would be the
     * target part size. For the last part, the remainder
     * of the file.
     * @return part size
     */
    long getSize();

}
