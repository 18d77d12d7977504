/*
 * Ties a digested part to its file's path so it can be handled as a FilePartInfo; part number,
 * offset and size are read from the part, and the name from the path.
 */
package com.apple.transporter.core.digest;

import com.apple.transporter.core.io.FilePartInfo;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * A digested part bound to the file it belongs to.
 */
public class ParallelDigestFilePartInfo implements FilePartInfo {
    private final Path path;
    public final ParallelDigestPartInfo digestPartInfo;

    public ParallelDigestFilePartInfo(Path path, ParallelDigestPartInfo digestPartInfo) {
        this.path = path;
        this.digestPartInfo = digestPartInfo;
    }

    @Nonnull
    @Override
    public String getFileName() {
        // The last path element, so "/dl/a.bin" gives "a.bin".
        return path.getFileName().toString();
    }

    @Nonnull
    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public long getPartNumber() {
        return digestPartInfo.getPartNumber();
    }

    @Override
    public long getOffset() {
        return digestPartInfo.getOffset();
    }

    @Override
    public long getSize() {
        return digestPartInfo.getSize();
    }
}
