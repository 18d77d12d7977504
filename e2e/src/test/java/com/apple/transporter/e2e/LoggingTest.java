package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -v LEVEL and -o FILE: parsed by the starter and handed to the log4j2 tool (042). */
class LoggingTest {
	@TempDir
	Path home;

	@Test
	void levelSetsWhatTheConsoleShows() throws Exception {
		try (Program program = new Program(home, Program.REPOSITORY)) {
			String informational = program.run("-v", "informational", "-help").output();
			String critical = program.run("-v", "critical", "-help").output();

			assertTrue(informational.contains("INFO: Logging level set to informational"), informational);
			assertFalse(critical.contains("INFO: Logging level set"), critical);
		}
	}

	@Test
	void outputFormatOtherThanXmlIsRefused() throws Exception {
		try (Program program = new Program(home, Program.REPOSITORY)) {
			Program.Result result = program.run("-outputFormat", "json", "-help");

			assertTrue(result.output().contains("The option outputFormat has an invalid value of \"json\""), result.output());
			assertEquals(255, result.exitCode(), result.output());
		}
	}

	@Test
	void logFileGivenByDashO() throws Exception {
		try (Program program = new Program(home, Program.REPOSITORY)) {
			Path log = home.resolve("transporter.log");

			String output = program.run("-v", "detailed", "-o", log.toString(), "-help").output();

			// the core's logging writes the file once the starter has deployed and run the main bundle
			assertTrue(Files.exists(log) && Files.size(log) > 0, output);
		}
	}
}
