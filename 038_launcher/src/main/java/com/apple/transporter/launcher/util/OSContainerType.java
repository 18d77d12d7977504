package com.apple.transporter.launcher.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

/**
 * The known containers the program can run in, detected from the init process's control groups or
 * the TX_CONTAINER_TYPE environment variable.
 */
public enum OSContainerType {
    Docker,
    WindowsServer;

    /**
     * Empty when the program does not run in a known container.
     */
    public static Optional<OSContainerType> detectType() {
        try {
            // Missing on hosts other than Linux; detection then falls through to the variable.
            List<String> lines = Files.readAllLines(Paths.get("/proc/1/cgroup"));
            // The control groups are checked first, so they win over the variable; any line naming
            // docker counts.
            for (String line : lines) {
                if (line.contains("docker")) {
                    return Optional.of(Docker);
                }
            }
        } catch (IOException iox) {
        }

        String containerType = System.getenv("TX_CONTAINER_TYPE");
        if (null != containerType) {
            // Docker matches in any case; WindowsServer only with that exact case, as a prefix.
            if (containerType.toLowerCase().startsWith("docker")) {
                return Optional.of(Docker);
            } else if (containerType.startsWith("WindowsServer")) {
                return Optional.of(WindowsServer);
            }
        }
        return Optional.empty();
    }
}
