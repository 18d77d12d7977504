package com.apple.transporter.core.util;

import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A class for performing operations relating to Launch Services on macOS.
 */
public class LaunchServicesUtil {

    /**
     * Cannot instantiate this class
     */
    private LaunchServicesUtil() {
        throw new UnsupportedOperationException(getClass().getName() + " is designed to be used statically");
    }

    /**
     * Register the app at the given path with Launch Services, so it can be directly launched when double-clicked.
     *
     * @param path the path to the app whose bundle needs to be registered
     * @return <code>true</code> if the app was registered correctly, else <code>false</code>
     * @throws IOException thrown if the registry call could not be made
     */
    public static boolean registerApplication(@Nonnull Path path) throws IOException {
        ParamCheck.requireNonNull(path, "path");


        // The path is made absolute because lsregister runs as a separate process whose working
        // directory may differ.
        List<String>			command = List.of("/System/Library/Frameworks/CoreServices.framework/Versions/Current/Frameworks/LaunchServices.framework/Versions/Current/Support/lsregister", 	"-f", "-R", "-trusted", 	path.toAbsolutePath().toString());

        Process				process = new ProcessBuilder(command).start();

        // Interrupts are swallowed and the wait resumes, so this call blocks until lsregister
        // exits no matter what; the thread's interrupt status is not restored.
        do {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                // keep waiting until the process has exited
            }
        } while(process.isAlive());

        return process.exitValue() == 0;
    }
}
