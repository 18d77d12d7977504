/*
 * Holds the credential provider, analyzer repository and file set that concrete uploaders share.
 * Subclasses must call each setter before its getter, because the getters throw
 * NullPointerException while the field is still unset. Files passed to addFileInfo accumulate in
 * one set, and getFileInfos hands that set back.
 */
package com.apple.transporter.core.transport.upload.api;

import com.apple.transporter.analysis.api.AnalyzerRepository;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.credential.api.CredentialProvider;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Minimal base class supplying component fields and helper methods.
 */
public abstract class AbstractUploader implements Uploader {

    private CredentialProvider credentialProvider;
    private AnalyzerRepository analyzerRepository;

    /**
     * Because this is a HashSet, adding a FileWrapper equal to one already held keeps a single
     * entry, and iteration order is unspecified.
     */
    private final Set<FileWrapper> fileInfos = new HashSet<>();

    @Override
    @Nonnull
    public Uploader addFileInfo(@Nonnull final FileWrapper fileInfo) {
        // Null is rejected with NullPointerException before the set is touched. Returning this
        // lets calls be chained.
        Objects.requireNonNull(fileInfo);
        fileInfos.add(fileInfo);
        return this;
    }

    @Override
    @Nonnull
    public Set<FileWrapper> getFileInfos() {
        // This returns the backing set itself, so changes a caller makes show up in this
        // uploader's file set.
        return fileInfos;
    }

    public AnalyzerRepository getAnalyzerRepository() {
        // This fails fast if setAnalyzerRepository was never called.
        Objects.requireNonNull(analyzerRepository, "analyzerRepository has not been set yet");
        return analyzerRepository;
    }

    public void setAnalyzerRepository(AnalyzerRepository analyzerRepository) {
        // Null is rejected, so after one successful call the getter can no longer throw.
        Objects.requireNonNull(analyzerRepository, "analyzerRepository is required");
        this.analyzerRepository = analyzerRepository;
    }

    public CredentialProvider getCredentialProvider() {
        Objects.requireNonNull(credentialProvider, "jwtSupplier has not been set yet");
        return credentialProvider;
    }

    public void setCredentialProvider(@Nonnull CredentialProvider credentialProvider) {
        Objects.requireNonNull(credentialProvider, "jwtSupplier is required");
        this.credentialProvider = credentialProvider;
    }

}
