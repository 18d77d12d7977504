package com.apple.transporter.analysis.api;

import com.apple.transporter.core.io.FileWrapper;

/**
 * 工厂接口AnalyzerFactory为具体实现适配器对象
 */
public interface AnalyzerFactory {

    /**
     *
     * 确定这个工厂能否为提供的文件信息创建Analyzer。此方法只能读取有关文件的信息，
     * 但应该避免对文件内容执行任何更改.
     *
     * @param fileInfo - 尝试分析的FileWrapper对象.
     * @return &gt; 如果工厂可以提供分析器，则为 true；如果工厂无法为文件创建分析器，则为 false。.
     * @see com.apple.transporter.core.io.FileWrapper
     */
    boolean canAnalyze(FileWrapper fileInfo);

    /**
     *
     * 获取执行分析的Analyzer对象.
     *
     * @return 接口Analyzer实现类.
     */
    Analyzer get();
}
