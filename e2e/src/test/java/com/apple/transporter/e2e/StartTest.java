/*
 * Runs the program in a fresh temporary home against the default repository with OSGi logging and
 * -help, and checks from its output that the framework, then the starter bundle, started and that
 * the main bundle printed its usage and exited 0.
 */
package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start chain: launcher, bootstrapper, OSGi framework with SCR, starter, main bundle. */
class StartTest {
	@TempDir
	Path home;

	@Test
	void startReachesTheStarterWhichDeploysTheMainBundle() throws Exception {
		try (Program program = new Program(home, Program.REPOSITORY)) {
			Program.Result result = program.run("-enableOSGiLogging", "-help");
			String output = result.output();

			assertTrue(output.contains("Started OSGi Framework: org.eclipse.osgi"), output);
			// The trailing underscore matches the started starter at any version, since only its
			// start is checked here.
			assertTrue(output.contains("started bundle com.apple.transporter.starter_"), output);
			// the main bundle ran -help
			assertEquals(0, result.exitCode(), output);
			assertTrue(output.contains("usage: transporter"), output);
		}
	}
}
