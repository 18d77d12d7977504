/*
 * Converts counts of kilobytes, megabytes, gigabytes or terabytes into bytes, using either binary
 * steps of 1024 or decimal steps of 1000.
 */
package com.apple.transporter.core.api;

/**
 * 字节单位的枚举
 */
public enum ByteCount {

    KB, MB, GB, TB;

    /**
     * Size of one unit, e.g. KB.binary() is 1024 and TB.binary() is 1,099,511,627,776.
     */
    public long binary() {
        return binary(1);
    }

    /**
     * The products are computed in long without checks, so counts above roughly 8.3 million TB
     * wrap around instead of failing; KB.binary(3) gives 3072.
     */
    public long binary(long count) {
        switch (this) {
            case KB:
                return count * 1024;
            case MB:
                return count * 1024 * 1024;
            case GB:
                return count * 1024 * 1024 * 1024;
            case TB:
                return count * 1024 * 1024 * 1024 * 1024;
            default:
                // Reached only if a constant is added without its own case.
                throw new IllegalStateException("unknown enum: " + name());
        }
    }

    public long decimal() {
        return decimal(1);
    }

    /**
     * Same scheme with powers of 1000, e.g. MB.decimal(2) gives 2,000,000.
     */
    public long decimal(long count) {
        switch (this) {
            case KB:
                return count * 1000;
            case MB:
                return count * 1000 * 1000;
            case GB:
                return count * 1000 * 1000 * 1000;
            case TB:
                return count * 1000 * 1000 * 1000 * 1000;
            default:
                throw new IllegalStateException("unknown enum: " + name());
        }
    }
}
