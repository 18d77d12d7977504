package com.apple.transporter.core.io;

import com.apple.transporter.core.api.ByteCount;

/**
 * A strategy to compute the part size of parajobs based on the file size.
 */
public enum PartSizeStrategy implements PartSizeComputer {

    // 动态：适用于 asset repo v1 API
    ASSET_REPO_V1,

    // Part Size == File Size
    IDENTITY,

    // 默认使用 ASSET_REPO_V1
    DEFAULT;

    @Override
    public long computePartSize(long fileSize) {
        return switch (this) {
            case ASSET_REPO_V1, DEFAULT -> assetRepoV1(fileSize);
            case IDENTITY -> fileSize;
        };
    }

    /**
     * Tiers by file size: below 300 MiB gives 5 MiB parts, below 25 GiB gives 64 MiB, below 3 TiB
     * gives 1 GiB, otherwise 5 GiB; for example a 1 GiB file gets 64 MiB parts.
     */
    private long assetRepoV1(long fileSize) {
        long partSize;
        if (fileSize < ByteCount.MB.binary(300)) {
            partSize = ByteCount.MB.binary(5);
        } else if (fileSize < ByteCount.GB.binary(25)) {
            partSize = ByteCount.MB.binary(64);
        } else if (fileSize < ByteCount.TB.binary(3)) {
            partSize = ByteCount.GB.binary(1);
        } else {
            partSize = ByteCount.GB.binary(5);
        }
        return partSize;
    }
}
