package com.apple.transporter.core.io;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nonnull;

public interface FilePartInfo extends PartInfo, Comparable<FilePartInfo> {

    /**
     * Get the file name for this part.
     * @return file name
     */
    @Nonnull
    String getFileName();
    /**
     * Get the full path of this part.
     * @return path
     */
    @Nonnull
    Path getPath();

    /**
     * Check if the part is a part of the file specified by the path.
     * @param path Path to check.
     * @return true if the path matches this part.
     */
    default boolean isPartOfFile(@Nonnull Path path) {
        // Plain Path equality, so a relative and an absolute path to the same file do not match.
        return Objects.equals(path, getPath());
    }

    /**
     * Comparable recommendation: this class has a natural ordering that is inconsistent with equals.
     * @see Object#equals(Object)
     * @see Comparable#compareTo(Object)
     */

    /**
     * Compare FilePartInfos. This is based on each of the attributes. File name first,
     * then the remaining basic attributes. The actual order of the attributes may
     * overlap, so a natural order is only guaranteed for part info for the same file.
     * In other words, the natural order is inconsistent with equals.
     * @param o FilePartInfo to compare against.
     * @return result of comparison.
     */
    @Override
    default int compareTo(@Nonnull FilePartInfo o) {
        // Ordering goes by name, then part number, offset and size; parts of different files with
        // the same name compare equal here while equals may say otherwise.
        int result = this.getFileName().compareTo(o.getFileName());
        if (result != 0) {
            return result;
        }
        result = Long.compare(this.getPartNumber(), o.getPartNumber());
        if (result != 0) {
            return result;
        }
        result = Long.compare(this.getOffset(), o.getOffset());
        if (result != 0) {
            return result;
        }
        return Long.compare(this.getSize(), o.getSize());
    }
}
