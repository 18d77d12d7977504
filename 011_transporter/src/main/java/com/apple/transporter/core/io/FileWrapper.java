/*
 * Wraps a file path as an input stream that computes a file checksum (MD5 unless withDigestInfo
 * sets another) and parallel per-part checksums while the file is read. openInputStream creates
 * the digesting stream and resets the stored size, modification time and digest. The read methods
 * count bytes and report progress. close drains any unread bytes so the digest covers the whole
 * file, then stores it. getDigest reuses the stored digest while the file's size and modification
 * time are unchanged, and otherwise rereads the file. Only one stream can be open at a time.
 */
package com.apple.transporter.core.io;

import com.apple.transporter.core.api.ContentTypeInfo;
import com.apple.transporter.core.digest.CompositeChecksum;
import com.apple.transporter.core.digest.ParallelDigestContext;
import com.apple.transporter.core.digest.ParallelDigestInfo;
import com.apple.transporter.core.digest.ParallelDigestInputStream;
import com.apple.transporter.core.digest.ParallelDigestPartInfo;
import com.apple.transporter.core.log.ProgressLogger;
import com.apple.transporter.core.util.UTIUtils;
import com.apple.transporter.params.api.ParamCheck;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

public class FileWrapper extends InputStream implements FileIdentifiable, ContentTypeInfo, ParallelDigestInfo {
    /**
     * Chunk size for transferTo, which close and getDigest also use when they drain the stream.
     */
    private final static int DEFAULT_BUFFER_SIZE = 8192;
    private final Path path;
    private final PartSizeComputer partSizeComputer;
    /**
     * Attributes set through put. They take part in equals and hashCode, so changing them changes
     * the wrapper's hash.
     */
    private final Map<String, Object> otherInfo = new HashMap<>();
    /**
     * When null, getContentType falls back to a lookup by file extension; uti below works the same
     * way in getUTI.
     */
    private String contentType;
    private String uti;
    /**
     * When null, getAlias returns the file name.
     */
    private String alias;
    /**
     * Passed as the algorithm name to ParallelDigestInputStream in openInputStream, and reported
     * by getChecksumAlgorithm.
     */
    private String digestAlgorithm = "MD5";
    private transient ProgressLogger progressLogger;
    private transient Supplier<Boolean> cancellationSupplier;
    /**
     * Non-null only between openInputStream and close; checkIfOpen requires it for every read
     * method.
     */
    private transient ParallelDigestInputStream digestInputStream;
    /**
     * The last computed or supplied digest. openInputStream sets it to null, and close sets it
     * once the stream is fully read.
     */
    private transient byte[] digest;
    /**
     * Together with digestFileSize, a snapshot of the file taken when the digest was started or
     * supplied; getDigest trusts the digest only while both still match the file.
     */
    private transient FileTime digestFileTime = null;
    // digest is invalid if sizes do not match
    private transient long digestFileSize = -1;
    /**
     * Bytes handed out by the read methods since openInputStream; close compares it with
     * digestFileSize to decide whether it must drain the rest.
     */
    private transient long digestBytesRead = 0;
    /**
     * Set by openInputStream or withDigestInfo; until then the parallel checksum getters return
     * empty results.
     */
    private transient ParallelDigestContext parallelDigestContext;

    public FileWrapper(@Nonnull Path path, @Nonnull PartSizeComputer partSizeComputer, @Nullable ProgressLogger progressLogger) {
        this.path = ParamCheck.requireNonNull(path, "path");
        this.partSizeComputer = ParamCheck.requireNonNull(partSizeComputer, "partSizeComputer");
        this.progressLogger = progressLogger;
    }

    public FileWrapper(@Nonnull Path path, @Nullable ProgressLogger progressLogger) {
        // PartSizeStrategy.DEFAULT uses 5 MiB parts for files under 300 MiB, 64 MiB under 25 GiB,
        // 1 GiB under 3 TiB, and 5 GiB above that.
        this(path, PartSizeStrategy.DEFAULT, progressLogger);
    }

    public FileWrapper(@Nonnull Path path) {
        this(path, PartSizeStrategy.DEFAULT, null);
    }

    @Nonnull
    @Override
    public String getFileName() {
        return path.getFileName().toString();
    }

    public Path getPath() {
        return path;
    }

    public File getFile() {
        return path.toFile();
    }

    @Override
    public long getFileSize() throws IOException {
        // Read from the file system on each call, so it reflects the file's current size rather
        // than the snapshot.
        return Files.size(path);
    }

    public FileTime getLastModifiedTime() throws IOException {
        return Files.getLastModifiedTime(path);
    }

    public String getAlias() {
        return Optional.ofNullable(alias).orElse(getFileName());
    }

    public FileWrapper withAlias(@Nullable String alias) {
        this.alias = alias;
        return this;
    }

    public Optional<ProgressLogger> getProgressLogger() {
        return Optional.ofNullable(progressLogger);
    }

    public FileWrapper withProgressLogger(@Nonnull ProgressLogger progressLogger) {
        this.progressLogger = ParamCheck.requireNonNull(progressLogger, "progressLogger");
        return this;
    }

    public FileWrapper removeProgressLogger() {
        this.progressLogger = null;
        return this;
    }

    /**
     * Seeds a digest computed earlier, so getDigest can return it without reading the file, as
     * long as the file's current size equals digestFileSize and its modification time equals
     * digestFileTime.
     */
    public FileWrapper withDigestInfo(@Nonnull String digestAlgorithm, @Nonnull byte[] digest, long digestFileSize, @Nonnull FileTime digestFileTime, @Nonnull ParallelDigestContext parallelDigestContext) {
        this.digestAlgorithm = ParamCheck.requireNonNullNonEmpty(digestAlgorithm, "digestAlgorithm");
        this.digest = ParamCheck.requireNonNull(digest, "digest");
        this.digestFileSize = digestFileSize;
        this.digestFileTime = ParamCheck.requireNonNull(digestFileTime, "digestFileTime");
        this.parallelDigestContext = ParamCheck.requireNonNull(parallelDigestContext, "parallelDigestContext");
        return this;
    }

    public byte[] getDigest() throws IOException {
        // check if the digest is valid
        long currentSize = getFileSize();
        FileTime lastModTime = getLastModifiedTime();
        // Cache hit: a digest exists and neither the size nor the modification time has changed
        // since it was computed or supplied.
        if (null != digest && digestFileSize == currentSize && Objects.equals(digestFileTime, lastModTime)) {
            return digest;
        }
        // the file size or modTime does not match, so digest is invalid
        digestFileSize = currentSize;
        digestFileTime = lastModTime;
        // check if the inputStreamInfo is open
        if (null == digestInputStream) {
            // No stream is open, so a temporary stream is opened and drained; closing it through
            // try-with-resources computes and stores the digest.
            try (FileWrapper is = openInputStream()) {
                is.transferTo(OutputStream.nullOutputStream());
            }
        } else {
            // A caller's stream is already open, so its remaining bytes are drained and it is
            // closed. The caller's stream therefore ends here and cannot be read further.
            transferTo(OutputStream.nullOutputStream());
            close();
        }
        return digest;
    }

    @Nullable
    public Object remove(@Nonnull String key) {
        Objects.requireNonNull(key, "key cannot be null");
        return otherInfo.remove(key);
    }

    @Nullable
    public Object put(@Nonnull String key, @Nonnull Object value) {
        Objects.requireNonNull(key, "key cannot be null");
        // Null values are refused, so an empty result from get always means the key is absent.
        Objects.requireNonNull(value, "value cannot be null");
        return otherInfo.put(key, value);
    }

    public Optional<Object> get(String key) {
        Objects.requireNonNull(key, "key cannot be null");
        return Optional.ofNullable(otherInfo.get(key));
    }

    public Map<String, Object> getOtherInfo() {
        return Collections.unmodifiableMap(otherInfo);
    }

    public FileWrapper withCancellationSupplier(Supplier<Boolean> cancellationSupplier) {
        // Polled after each chunk in transferTo; a true result stops the transfer.
        this.cancellationSupplier = ParamCheck.requireNonNull(cancellationSupplier, "cancellationSupplier");
        return this;
    }

    public FileWrapper openInputStream() throws IOException {
        if (null != digestInputStream) {
            // Only one stream at a time: a second open before close is rejected, rather than
            // replacing the digesting stream.
            throw new IllegalStateException("input stream is already open.");
        }
        // wrap inputstream with digesting one
        long digestPartSize;
        digestFileSize = getFileSize();
        // The part size for the parallel digest comes from the current file size; with the default
        // strategy, for example, a 100 MiB file gets 5 MiB parts.
        digestPartSize = partSizeComputer.computePartSize(digestFileSize);
        digestFileTime = getLastModifiedTime();
        digestBytesRead = 0;
        // Cleared so that getDigest, if called while this stream is open, sees no digest and takes
        // the path that drains and closes the stream.
        digest = null;
        InputStream is = Files.newInputStream(path, StandardOpenOption.READ);
        digestInputStream = new ParallelDigestInputStream(is, getChecksumAlgorithm(), digestPartSize);
        // The context may be absent, in which case the parallel checksum getters keep returning
        // empty results.
        this.parallelDigestContext = digestInputStream.getParallelDigestContext().orElse(null);
        return this;
    }

    private void checkIfOpen() throws IOException {
        if (null == digestInputStream) {
            throw new IllegalStateException("input stream is not open.");
        }
    }

    @Override
    public int available() throws IOException {
        checkIfOpen();
        return digestInputStream.available();
    }

    @Override
    public int read() throws IOException {
        checkIfOpen();
        // Only a real byte, not the -1 end marker, counts toward progress and digestBytesRead.
        int b = digestInputStream.read();
        if (b != -1) {
            if (null != progressLogger) {
                progressLogger.updateProgress(this, 1);
            }
            digestBytesRead += 1;
        }
        return b;
    }

    @Override
    public int read(@Nonnull byte[] b) throws IOException {
        checkIfOpen();
        int count = digestInputStream.read(b);
        // A result of -1 at end of stream, or 0, leaves the counters and progress unchanged.
        if (count > 0) {
            if (null != progressLogger) {
                progressLogger.updateProgress(this, count);
            }
            digestBytesRead += count;
        }
        return count;
    }

    @Override
    public int read(@Nonnull byte[] b, final int offset, final int len) throws IOException {
        checkIfOpen();
        int count = digestInputStream.read(b, offset, len);
        if (count > 0) {
            if (null != progressLogger) {
                progressLogger.updateProgress(this, count);
            }
            digestBytesRead += count;
        }
        return count;
    }

    @Override
    public byte[] readAllBytes() throws IOException {
        checkIfOpen();
        // The inherited InputStream implementations of readAllBytes, readNBytes and skip read
        // through read(byte[], int, int), so those bytes are digested, counted and reported like
        // any other read.
        return super.readAllBytes();
    }

    @Override
    public byte[] readNBytes(int len) throws IOException {
        checkIfOpen();
        return super.readNBytes(len);
    }

    @Override
    public int readNBytes(byte[] b, int off, int len) throws IOException {
        checkIfOpen();
        return super.readNBytes(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        checkIfOpen();
        return super.skip(n);
    }

    @Override
    public long transferTo(OutputStream out) throws IOException {
        checkIfOpen();
        long transferred = 0;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int read;
        // Loops until read returns -1. Each chunk is written before the cancellation check, so up
        // to one buffer of data is written after cancellation is requested. The
        // CancellationException leaves the stream open.
        while ((read = read(buffer, 0, DEFAULT_BUFFER_SIZE)) >= 0) {
            out.write(buffer, 0, read);
            transferred += read;
            if (null != cancellationSupplier && cancellationSupplier.get()) {
                throw new CancellationException("transfer was cancelled.");
            }
        }
        return transferred;
    }

    @Override
    public void close() throws IOException {
        // Closing a wrapper with no open stream does nothing, so repeated close calls are
        // harmless.
        if (null == digestInputStream) {
            return;
        }
        try {
            try {
                // skip remaining bytes, so that the digest is computed fully
                if (digestBytesRead < digestFileSize) {
                    transferTo(OutputStream.nullOutputStream());
                }
            } finally {
                // The underlying stream is closed even when draining fails. In that case the
                // digest line below is skipped, and the digest stays null.
                digestInputStream.close();
            }
            MessageDigest digest = digestInputStream.getMessageDigest();
            // digest() completes the hash over every byte that passed through the stream.
            this.digest = digest.digest();
        } finally {
            // Cleared even on failure so a new stream can be opened; the digest is then left unset.
            digestInputStream = null;
        }
    }

    @Nonnull
    @Override
    public String getChecksumAlgorithm() {
        return digestAlgorithm;
    }

    @Nonnull
    @Override
    public String getChecksum() {
        try {
            // HexFormat.of() produces lowercase hex. getChecksum declares no checked exception, so
            // IOException from getDigest is rethrown unchecked.
            return HexFormat.of().formatHex(getDigest());
        } catch (IOException iox) {
            throw new RuntimeException(iox);
        }
    }

    @Nonnull
    @Override
    public String getContentType() {
        String ext = FilenameUtils.getExtension(getFileName());
        // An explicitly set value wins. The extension lookup still runs on every call, because the
        // argument to orElse is evaluated before the Optional is checked.
        return Optional.ofNullable(contentType).orElse(UTIUtils.typeInfoForExt(ext).left);
    }

    public void setContentType(@Nonnull String value) {
        this.contentType = Objects.requireNonNull(value, "contentType is required");
    }

    @Nonnull
    @Override
    public String getUTI() {
        String ext = FilenameUtils.getExtension(getFileName());
        // Same fallback as getContentType, taking the right-hand half of the lookup result instead
        // of the left.
        return Optional.ofNullable(uti).orElse(UTIUtils.typeInfoForExt(ext).right);
    }

    public void setUti(@Nonnull String value) {
        this.uti = Objects.requireNonNull(value, "uti is required");
    }

    public FilePart createFilePart(long partNumber, long offset, long size) {
        // The part keeps a reference to this wrapper, and its numbers are not checked against the
        // file size.
        return new FilePart(this, partNumber, offset, size);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileWrapper fileInfo = (FileWrapper) o;
        // Only the path and the extra-info map count; alias, content type, UTI and digest state
        // are ignored.
        return path.equals(fileInfo.path) && otherInfo.equals(fileInfo.otherInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, otherInfo);
    }

    @Override
    public Optional<String> getParallelChecksumAlgorithm() {
        if (null != this.parallelDigestContext) {
            return parallelDigestContext.getParallelChecksumAlgorithm();
        }
        return Optional.empty();
    }

    @Override
    public long getParallelChecksumPartSize() throws IOException {
        if (null != this.parallelDigestContext) {
            return parallelDigestContext.getParallelChecksumPartSize();
        }
        // compute it based on the stored strategy
        return partSizeComputer.computePartSize(getFileSize());
    }

    @Override
    public Optional<List<ParallelDigestPartInfo>> getParallelPartChecksums() {
        if (null != this.parallelDigestContext) {
            return parallelDigestContext.getParallelPartChecksums();
        }
        return Optional.empty();
    }

    public Optional<CompositeChecksum> getCompositeChecksum() {
        if (null != this.parallelDigestContext) {
            return parallelDigestContext.getCompositeChecksum();
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> getParallelChecksum() {
        if (null != this.parallelDigestContext) {
            return parallelDigestContext.getParallelChecksum();
        }
        return Optional.empty();
    }
}
