/*
 * Wraps a generated file and its sequential-md5 checksum string as a TransportableFile with a
 * fixed octet-stream content type and the public.data type identifier. setFile always throws, so
 * the file stays the one given at construction and matches its checksum. Equality and the hash
 * code both use the file and the checksum.
 */
package com.apple.transporter.mode.speedcheck;

import com.apple.transporter.core.transport.TransportableFile;
import com.apple.transporter.params.api.ParamCheck;

import java.io.File;
import java.util.Objects;

import javax.annotation.Nonnull;

public class SpeedCheckFile implements TransportableFile {

    private final File file;
    private final String seqMd5;

    public SpeedCheckFile(@Nonnull File file, @Nonnull String seqMd5) {
        this.file = ParamCheck.requireNonNull(file, "file");
        this.seqMd5 = ParamCheck.requireNonNullNonEmptyTrimmed(seqMd5, "seqMd5");
    }

    public String getContentType() {
        return "application/octet-stream";
    }

    public String getUTI() {
        return "public.data";
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void setFile(File file) {
        // Rejecting a new file keeps the checksum tied to the file it was computed for.
        throw new IllegalStateException("SpeedCheckFile, file has already been set");
    }

    public String getChecksumAlgorithm() {
        return "sequential-md5";
    }

    public String getChecksum() {
        return seqMd5;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so an instance of a subclass never equals a
        // SpeedCheckFile.
        if (o == null || getClass() != o.getClass()) return false;
        SpeedCheckFile that = (SpeedCheckFile) o;
        return Objects.equals(file, that.file) && Objects.equals(seqMd5, that.seqMd5);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, seqMd5);
    }
}
