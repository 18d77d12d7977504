package com.apple.transporter.core.api;

import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * 提取可执行工具的抽象.
 */
public interface ToolExtractor {

    /**
     * 提取可执行工具并准备执行.
     *
     * @param toolName        string
     * @param version         string
     * @param targetDirectory {@link Path}
     * @return {@link Path}
     * @throws IOException
     */
    @Nonnull Path extract(@Nonnull String toolName, @Nonnull String version, @Nonnull Path targetDirectory) throws IOException;


    /**
     * 返回提取出的可执行工具的路径.
     */
    @Nonnull Path getExecutablePath();

    /**
     * 清理提取器的环境
     */
    void cleanUp();
}
