package com.apple.transporter.mode.speedcheck;

import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.ProcessRunner;
import com.apple.transporter.params.api.ParamCheck;

import java.util.List;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;

/**
 * Supplies the traceroute command for one host and the zip entry name its output is stored under.
 */
public class TracerouteProcessSupplier implements ProcessRunner.ProcessSupplier {

    private final String hostname;

    public TracerouteProcessSupplier(@Nonnull String hostname) {
        this.hostname = ParamCheck.requireNonNull(hostname, "hostname");
    }

    /**
     * Builds the traceroute command line with unquoted arguments.
     */
    @Nonnull
    public List<String> getCommandLine() {

        // Windows tracert takes the per-probe timeout in milliseconds and traceroute takes it in
        // seconds, so 2000 and 2 are the same wait.
        if (OperatingSystemUtil.isOSWindows()) {
            // Windows - 15 max hops, 2000 ms timeout per probe
            return List.of("tracert", "-h", "15", "-w", "2000", hostname);
        }
        // Mac OS X (or other like Linux) - 15 max hops, 2 second timeout per probe
        return List.of("/usr/sbin/traceroute", "-m", "15", "-w", "2", hostname);
    }

    public ZipEntry getZipEntry() {
        // The host name is placed in the entry name as given, e.g.
        // "traceroute/traceroute-example.com.txt".
        return new ZipEntry("traceroute/traceroute-" + hostname + ".txt");
    }
}
