package com.apple.transporter.download.api;

import com.apple.transporter.params.api.ParamCheck;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Describes the strategy to use when determining the additional disk space required to be
 * available when taking the file sizes into consideration, before starting the download.
 *
 */
public enum DownloadDiskSpaceStrategy {
    /**
     * No additional overhead is needed when checking that there is enough disk space available
     * before starting a download.
     */
    NO_ADDITIONAL_OVERHEAD,

    /**
     * The maximum file size is needed when checking  that there is enough disk space available
     * before starting a download
     */
    MAX_FILE_SIZE_OVERHEAD;

    /**
     * Returns a {@link Function} that will calculate the disk space needed for the download to
     * succeed. The {@link Function}'s input parameter is a {@link List} of {@link Long} file sizes
     * and output is a {@code long} that represents the minimum expected space in bytes.
     *
     * @param perFileOverheadPercentage Overhead for every file, as a fraction of the file size
     *                                  added to it. Must not be negative.
     * @return a {@link Function} that will calculate the needed disk space.
     */
    public @Nonnull Function<List<Long>, Long> requiredDiskSpaceFunction(
            double perFileOverheadPercentage) {
        // The overhead is checked once when the function is built, so every later call can assume
        // a non-negative factor.
        ParamCheck.requireNonNegative(perFileOverheadPercentage, "perFileOverheadPercentage");

        return fileSizes -> {
            ParamCheck.requireNonNull(fileSizes, "fileSizes");

            long maxFileSize = 0;
            long sumOfFileSizes = 0;

            // An empty list yields 0; a null element throws on unboxing.
            for (Long fs : fileSizes) {
                sumOfFileSizes += fs;
                maxFileSize = Long.max(maxFileSize, fs);
            }

            // A value of 0.1 turns a 1000-byte total into 1100 bytes; the overhead scales the sum,
            // not each file apart.
            double totalSize = sumOfFileSizes * (1 + perFileOverheadPercentage);

            // With the largest file added on top, sizes 100 and 300 at 0.1 need 440 + 300 = 740
            // bytes.
            if (equals(MAX_FILE_SIZE_OVERHEAD)) {
                totalSize += maxFileSize;
            }

            // The cast drops any fraction, so 1100.9 becomes 1100.
            return (long) totalSize;
        };
    }
}
