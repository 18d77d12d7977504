/*
 * Describes a file to be transported, with its checksum information, content type and UTI. The
 * name and length helpers read the underlying File, so getFile must return non-null before they
 * are used.
 */
package com.apple.transporter.core.transport;

import com.apple.transporter.core.api.ChecksumInfo;

import java.io.File;
import java.util.Optional;

/**
 * Provides encapsulation for a file used by the {@link TransportAgent} for processing.
 */
public interface TransportableFile extends ChecksumInfo {
    /**
     * Throws IllegalStateException instead of a NullPointerException when getFile returns null;
     * getFileLength uses the same guard.
     */
    default String getFileName() {
        return Optional.ofNullable(getFile()).orElseThrow(() -> new IllegalStateException("no file has been set, call "
                + "setFile(File")).getName();
    }

    default long getFileLength() {
        return Optional.ofNullable(getFile()).orElseThrow(() -> new IllegalStateException("no file has been set, call "
                + "setFile(File")).length();
    }

    String getContentType();

    String getUTI();

    File getFile();

    /**
     * Read-only by default: implementations that let the file be changed must override this, or
     * callers get UnsupportedOperationException.
     */
    default void setFile(File file) {
        throw new UnsupportedOperationException("setFile(File file) is not implemented");
    }
}
