package com.apple.transporter.core.transport.upload.api;

import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * An UploadDriver instance calls the various phase methods on the delegate uploader.
 *
 */
public class UploadDriver {

    /**
     * Phase order is fixed: configure, prepare, runAnalyzer, analyze, checkAnalysis, upload,
     * complete. Each phase runs only if every earlier one succeeded.
     */
    private final Uploader uploader;

    public UploadDriver(@Nonnull final Uploader uploader) {
        this.uploader = ParamCheck.requireNonNull(uploader, "uploader");
    }

    /**
     * Runs all the uploader phases.
     *
     * @return A result object
     */
    @Nonnull
    public Result<?, UploadException> upload() {
        AnalyzerResult analyzerResult;

        try {
            // Each failing upload phase has its exception tagged with the phase before it is
            // returned, so callers can tell where the run stopped.
            Result<?, UploadException> uploadResult = uploader.configure();

            if (uploadResult.didFail()) {
                // TODO: log
                uploadResult.getException().withPhase(Uploader.Phase.CONFIGURATION);
                return uploadResult;
            }

            uploadResult = uploader.prepare();

            if (uploadResult.didFail()) {
                // TODO: log
                uploadResult.getException().withPhase(Uploader.Phase.PREPARATION);
                return uploadResult;
            }

            Result<AnalyzerResult, AnalysisException> analysisResult;
            analysisResult = uploader.runAnalyzer();

            if (analysisResult.didFail()) {
                // TODO: log
                return intoUploadExceptionResult(analysisResult);
            }

            // The analysis succeeded at this point, so orElseThrow() does not throw
            analyzerResult = analysisResult.getResult().orElseThrow();

            // Do not remove analyzerResult assignment here, we have to use it for the next analyze call
            analysisResult = uploader.analyze(analyzerResult);

            if (analysisResult.didFail()) {
                // TODO: log
                return intoUploadExceptionResult(analysisResult);
            }

            // The result from analyze replaces the runAnalyzer result, so checkAnalysis sees the
            // chained output rather than the first analysis.
            analyzerResult = analysisResult.getResult().orElseThrow();

            // Do not remove analyzerResult assignment here, we have to use it for the checkAnalysis call
            analysisResult = uploader.checkAnalysis(analyzerResult);

            if (analysisResult.didFail()) {
                // TODO: log
                return intoUploadExceptionResult(analysisResult);
            }

            uploadResult = uploader.upload();

            if (uploadResult.didFail()) {
                // TODO: log
                uploadResult.getException().withPhase(Uploader.Phase.UPLOAD);
                return uploadResult;
            }

            uploadResult = uploader.complete();

            if (uploadResult.didFail()) {
                // TODO: log
                uploadResult.getException().withPhase(Uploader.Phase.COMPLETION);
            }

            // Reached on success and on a completion failure alike; the COMPLETION tag is the only
            // difference.
            return uploadResult;
        } finally {

            // Be tolerant of errors while closing
            try {
                // Runs on every exit path, including early failure returns and runtime exceptions
                // thrown by a phase. An exception from close is swallowed so it cannot mask the
                // phase result.
                uploader.close();
            } catch (final Exception e) {
                // TODO: log
            }

        }

    }

    /**
     * Turns a failed analysis result into an upload failure tagged ANALYSIS, keeping any partial
     * analyzer result and error list.
     */
    private Result<?, UploadException> intoUploadExceptionResult(final Result<AnalyzerResult, AnalysisException> analysisResult) {

        if (analysisResult.isOk()) {
            // Only failed results may be converted; passing a successful one is a programming
            // error.
            throw new IllegalArgumentException("intoUploadExceptionResult() failed, result is ok");
        }

        final AnalyzerResult result = analysisResult.getResult().orElse(null);
        final AnalysisException exc = analysisResult.getException();
        final Optional<List<Error>> errors = analysisResult.getErrors();

        // The analysis exception becomes the cause, and its message is reused. A null or blank
        // message fails the UploadException constructor check.
        final UploadException uploadException = new UploadException(exc.getMessage(), exc).withPhase(Uploader.Phase.ANALYSIS);

        // Without a result and without errors, fail with the exception only
        if (result == null && errors.isEmpty()) {
            return Result.fail(uploadException);
        }

        // Result or errors, or both
        return errors
                .map(errs -> Result.<AnalyzerResult, UploadException> fail(result, uploadException, errs))
                .orElse(Result.<AnalyzerResult, UploadException> fail(result, uploadException));
    }

}
