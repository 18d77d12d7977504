/*
 * Configures an external tool's path, arguments, options and, where supported, input and output
 * paths, then runs it and exposes its standard output and error text.
 */
package com.apple.transporter.core.api;

import java.nio.file.Path;

/**
 * 运行外部工具并提供其标准输出和标准错误的接口.
 */
public interface ToolRunner {

    void setToolPath(Path path);

    boolean supportsInputPath();

    void setInputPath(Path path);

    boolean supportsOutputPath();

    void setOutputPath(Path path);

    void setArgs(String[] args);

    void setOptions(String options);

    String getStandardOut();

    String getStandardErr();

    int run() throws Exception;
}
