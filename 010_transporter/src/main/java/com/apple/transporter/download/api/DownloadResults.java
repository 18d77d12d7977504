package com.apple.transporter.download.api;

import com.apple.transporter.core.util.Pair;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Describes the results of a download, including any errors encountered.
 *
 */
public interface DownloadResults {
    /**
     * Returns the exception thrown while downloading all the assets or Optional.empty() if
     * that's not the case.
     *
     * @return the exception thrown while downloading all the assets or Optional.empty() if
     *         that's not the case.
     */
    @Nonnull Optional<Exception> getException();

    @Nonnull Set<String> requestIdentifiers();

    /**
     * Each pair joins a path with a flag for that file; empty when the id is not known.
     */
    @Nonnull Optional<Set<Pair<Path, Boolean>>> downloadedFilesForId(@Nonnull String id);

    /**
     * A download counts as failed only when an exception is present, whatever the per-id files
     * report.
     */
    default boolean didFail() {
        return getException().isPresent();
    }
}
