/*
 * Pairs an option name with an optional path and checks that the path is readable, reporting every
 * failure as an IOException naming the option.
 */
package com.apple.transporter.core.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * 可读文件
 */
public interface ReadableFileOption {

    String getOpt();

    Optional<Path> getPath();

    default void requireReadable() throws IOException {
        // getPath is called twice, so it must return the same value on each call.
        if (!getPath().isPresent()) {
            throw new IOException("getPath() did not provide a value");
        }

        final Path path = getPath().get();
        // Files.isReadable also returns false for a missing file, so a nonexistent path fails here
        // too.
        if (!Files.isReadable(path)) {
            throw new IOException("The file supplied for option -" + getOpt() + " is not readable. [" + path.toString() + "]");
        }
    }

}
