/*
 * Gives ProcessRunner a fixed nscurl command that makes one request with a three-second time limit
 * and writes the response headers to standard output. It also names the zip entry under which that
 * output is stored.
 */
package com.apple.transporter.mode.speedcheck;

import com.apple.transporter.core.util.ProcessRunner;

import java.util.List;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;

public class NSCurlProcessSupplier implements ProcessRunner.ProcessSupplier {
    @Nonnull
    public List<String> getCommandLine() {
        return List.of("/usr/bin/nscurl",
                "--max-time", "3",
                "--dump-header", "-",
                "https://test.aaplimg.com/salty");
    }

    public ZipEntry getZipEntry() {
        return new ZipEntry("edge/nscurl-salty.txt");
    }
}
