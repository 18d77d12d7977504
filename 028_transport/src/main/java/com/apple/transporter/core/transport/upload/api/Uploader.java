package com.apple.transporter.core.transport.upload.api;

import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.results.api.Result;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Extends AutoCloseable so UploadDriver can always close the uploader once the phases end, whether
 * they succeed or fail.
 */
public interface Uploader extends AutoCloseable {

    /**
     * Declared in the order UploadDriver runs the phases; all three analysis methods report under
     * ANALYSIS.
     */
    enum Phase {
        /** Uploader is being configured */
        CONFIGURATION,
        /** Uploader is being prepared for upload */
        PREPARATION,
        /** Uploader analyzing data */
        ANALYSIS,
        /** Uploader uploading files */
        UPLOAD,
        /** Uploader finishing upload after all files have been uploaded */
        COMPLETION
    }

    /**
     * Adds a {@link FileWrapper} to the upload set
     *
     * @param fileInfo FileWrapper instance
     * @return this Uploader instance
     */
    @Nonnull
    public Uploader addFileInfo(@Nonnull FileWrapper fileInfo);

    /**
     * Returns the set of {@link FileWrapper} objects
     *
     * @return The set of FileWrapper objects
     */
    @Nonnull
    public Set<FileWrapper> getFileInfos();

    /**
     * Configure the uploader. This method also acts as the uploader-specific
     * validation point, and can return an error result to abort. Metadata header
     * validators should also be registered here.
     *
     * @return Result object with result object of null
     */
    public @Nonnull Result<?, UploadException> configure();

    /**
     * Prepare files for upload. This method is called before
     * an uploader runs any analysis. The uploader or metadata header profile can
     * request generation of metadata in this method if needed, for example, to prepare
     * metadata URLs.
     *
     * @return Result object with result of null
     */
    public @Nonnull Result<?, UploadException> prepare();

    /**
     * Run the initial analysis on the files. The uploader should use this
     * method to retrieve and load additional analyzer stages to run and injecting
     * metadata header validators into those stages as needed.
     *
     * @return Result object containing an {@link AnalyzerResult}
     */
    public @Nonnull Result<AnalyzerResult, AnalysisException> runAnalyzer();

    /**
     * Loads and runs an additional analysis. An uploader can use this method to
     * run additional analyses or retrieve pre-runs from another source and pass
     * them along to consumers of the {@link #checkAnalysis(AnalyzerResult) checkAnalysis} method.
     *
     * @param result Result returned from a previous run analysis
     * @return Result object containing an {@link AnalyzerResult}
     */
    public @Nonnull Result<AnalyzerResult, AnalysisException> analyze(@Nonnull AnalyzerResult result);

    /**
     * Analyzes the results to determine if validation and upload can proceed
     * or require intervention by the package creator.
     *
     * @param result Result returned from a previous run analysis
     * @return Result object containing an {@link AnalyzerResult}
     */
    public @Nonnull Result<AnalyzerResult, AnalysisException> checkAnalysis(@Nonnull AnalyzerResult result);

    /**
     * Transfers the files to the server. This is the bulk of the upload.
     *
     * @return Result object with null result
     */
    public @Nonnull Result<?, UploadException> upload();

    /**
     * Signals to the server that all file contents have been uploaded.
     *
     * @return Result object with null result
     */
    public @Nonnull Result<?, UploadException> complete();

}
