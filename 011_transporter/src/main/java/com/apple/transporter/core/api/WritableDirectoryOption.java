package com.apple.transporter.core.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

public interface WritableDirectoryOption {

    String getOpt();

    Optional<Path> getPath();

    /**
     * Proves the directory can be written by creating a file in it and then deleting it.
     */
    default void requireWritableDirectory() throws IOException {
        if (!getPath().isPresent()) {
            throw new IOException("getPath() did not provide a value");
        }

        final Path path = getPath().get();
        if (Files.isDirectory(path)) {
            try {
                // We really want to test if you are able to write to the directory. So we are going to create a file
                // in the directory and then remove it.
                final String uuid = UUID.randomUUID().toString();
                // A random prefix avoids clashing with files already in the directory.
                final Path tmpFilePath = Files.createTempFile(path, uuid, ".tmp");
                Files.delete(tmpFilePath);
                return;
            } catch (IOException iox) {
                throw new IOException("The directory supplied for option -" + getOpt() + " is not writable. [" + path.toString() + "]", iox);
            }
        }
        // Also reached when the path does not exist.
        throw new IOException("The directory supplied for option -" + getOpt() + " is not a directory. [" + path.toString() + "]");
    }
}
