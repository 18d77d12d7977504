package com.apple.transporter.analysis.api;

import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.results.api.Result;

import javax.annotation.Nonnull;

/**
 * 一个Analyzer是对文件进行分析操作的工具，以确定更多关于文件内容的信息.
 */
public interface Analyzer {

    /**
     * Analyzer的名字，必须是有效的，独一的.
     *
     * @return 非空、已修剪的分析器的名称.
     */
    @Nonnull String name();

    /**
     * 确定该分析器是否是"无状态的"。无状态分析器不会在内存中记住以前的文件，例如以后确定重复文件
     * @return &gt; 无状态为真;有状态，则为假。
     */
    boolean isStateless();

    /**
     * 确定此分析器是否可以与其他分析器并行运行而不发生冲突。同时使用分析器运行同一文件的多次分析不是可并行化的.
     *
     * @return - 如果分析器可以与其他分析器并行运行，则为 true;否则为假。DEFAULT: isStateless() ? TRUE : FALSE.
     */
    default boolean isParallelizable() {
        if (isStateless()) {
            return true;
        }
        return false;
    }

    /**
     * 执行文件的分析。调用方确保在所提供的 {@code fileInfo} 上调用 {@code canAnalyze()}.
     *
     * @param fileInfo - 包含要分析的文件相关信息的 FileWrapper 对象.
     * @return · 执行分析的结果，其中包含附加信息或AnalysisException.
     */
    @Nonnull Result<AnalyzerResult, AnalysisException> analyze(FileWrapper fileInfo);

    /**
     * 重置分析器，以便在之前调用期间添加任何状态，不会影响当前的分析.
     */
    void reset();
}
