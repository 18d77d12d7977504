package com.apple.transporter.analysis.api;

import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Analyzer要抛出的异常.
 */
public class AnalysisException extends Exception {

    /**
     * The message must be non-null, non-empty and already trimmed; ParamCheck rejects anything
     * else before the superclass sees it.
     */
    public AnalysisException(@Nonnull String message, @Nullable Throwable cause) {
        super(ParamCheck.requireNonNullNonEmptyTrimmed(message, "message"), cause);
    }

    public AnalysisException(@Nonnull String message) {
        this(message, null);
    }

    /**
     * 将this转为Failed Result
     *
     * @see com.apple.transporter.results.api.Result
     */
    public Result<AnalyzerResult, AnalysisException> intoResult() {
        return Result.fail(this);
    }

    public static Result<AnalyzerResult, AnalysisException> intoResult(@Nonnull String message) {
        return new AnalysisException(message).intoResult();
    }

    /**
     * The wrapped exception's own message becomes the message here; when it is blank, the
     * exception's string form is used instead.
     */
    public static Result<AnalyzerResult, AnalysisException> intoResult(@Nonnull Exception e) {
        final String message = e.getMessage();
        return new AnalysisException(message == null || message.trim().isEmpty() ? e.toString() : message, e).intoResult();
    }
}
