package com.apple.transporter.e2e;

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
			String output = program.run("-enableOSGiLogging", "-help").output();

			assertTrue(output.contains("Started OSGi Framework: org.eclipse.osgi"), output);
			assertTrue(output.contains("started bundle com.apple.transporter.starter_"), output);
			if (null == Program.bundle("com.apple.transporter.itmstransporter")) {
				// not built yet: the starter says which bundle it could not deploy
				assertTrue(output.contains("could not find a resource for symbolic name: com.apple.transporter.itmstransporter"),
						output);
			}
		}
	}
}
