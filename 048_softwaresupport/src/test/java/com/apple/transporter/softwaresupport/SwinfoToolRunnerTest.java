package com.apple.transporter.softwaresupport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwinfoToolRunnerTest {
    static {
        // swinfo runs only on macOS, which OperatingSystemUtil reads from os.name when it is loaded.
        System.setProperty("os.name", "Mac OS X");
    }

    @TempDir
    Path dir;

    /** The runner, one component for all its callers, gives swinfo the same arguments on a second run. */
    @Test
    void aSecondRunPassesTheSameArguments() throws Exception {
        Path swinfo = Files.writeString(dir.resolve("swinfo"), "#!/bin/sh\necho \"$@\"\n");
        swinfo.toFile().setExecutable(true);
        SwinfoToolRunner runner = new SwinfoToolRunner();
        runner.setToolPath(swinfo);
        runner.setInputPath(dir.resolve("App.ipa"));
        runner.setOutputPath(dir.resolve("App.plist"));

        runner.run();
        assertEquals(0, runner.run());
        assertEquals("-f " + dir.resolve("App.ipa") + " -o " + dir.resolve("App.plist") + " --plistFormat binary\n",
                runner.getStandardOut());
    }
}
