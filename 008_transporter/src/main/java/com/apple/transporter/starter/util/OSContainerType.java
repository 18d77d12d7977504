/*
 * Guesses whether the process runs in a container. Any line of the init process's cgroup file that
 * contains "docker" means Docker. Otherwise, including when that file cannot be read, the
 * TX_CONTAINER_TYPE environment variable decides, and an empty Optional means neither source
 * matched.
 */
package com.apple.transporter.starter.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

public enum OSContainerType {
    Docker,
    WindowsServer;


    public static Optional<OSContainerType> detectType() {
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/1/cgroup"));
            for(String line : lines) {
                if (line.contains("docker")) {
                    return Optional.of(Docker);
                }
            }
        } catch (IOException iox) {
        }

        String containerType = System.getenv("TX_CONTAINER_TYPE");
        if (null != containerType && !containerType.trim().isEmpty()) {
            // The docker prefix matches case-insensitively, but WindowsServer must match exactly,
            // so "windowsserver" yields empty.
            if (containerType.toLowerCase().startsWith("docker")) {
                return Optional.of(Docker);
            } else if (containerType.startsWith("WindowsServer")) {
                return Optional.of(WindowsServer);
            }
            return Optional.empty();
        }
        return Optional.empty();
    }
}
