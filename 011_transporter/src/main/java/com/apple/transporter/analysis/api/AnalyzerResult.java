/*
 * Record pairing an optional file path with a required map of extra analysis details, and able to
 * wrap itself as a successful Result.
 */
package com.apple.transporter.analysis.api;

import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;

import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 表示Analyzer实例处理文件的结果，
 */
public record AnalyzerResult(@Nullable Path filePath, @Nonnull Map<String, Object> otherInfo) {

    public AnalyzerResult(@Nullable Path filePath, @Nonnull Map<String, Object> otherInfo) {
        this.filePath = filePath;
        // A null map is rejected through ParamCheck, while filePath may be left null.
        this.otherInfo = ParamCheck.requireNonNull(otherInfo, "otherInfo");
    }

    /**
     * 生成Sucess Result
     */
    public Result<AnalyzerResult, AnalysisException> intoResult() {
        // Counterpart of AnalysisException.intoResult, which builds the failed variant of the same
        // Result type.
        return Result.ok(this);
    }
}
