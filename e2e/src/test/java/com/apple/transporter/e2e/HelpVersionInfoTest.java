package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -help, -help MODE, -version and -info: the main bundle with the resources bundle's files. */
class HelpVersionInfoTest {
	/**
	 * Static, so that one home serves the single program shared by all tests.
	 */
	@TempDir
	static Path home;

	static Program program;

	@BeforeAll
	static void start() throws Exception {
		program = new Program(home, Program.REPOSITORY);
	}

	@AfterAll
	static void stop() {
		// If the constructor threw in start, program is null here, and the class cleanup still
		// runs.
		if (null != program) {
			program.close();
		}
	}

	@Test
	void versionPrintsTheInstalledVersion() throws Exception {
		Program.Result result = program.run("-version");
		// The expected version is read from the resources bundle, the same one the program is
		// installed from.
		String version = Program.bundleVersion(Program.bundle("com.apple.transporter.resources"));

		assertEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains(", version " + version), result.output());
	}

	@Test
	void helpListsTheModesAndModeHelpListsTheModesOptions() throws Exception {
		Program.Result help = program.run("-help");
		assertEquals(0, help.exitCode(), help.output());
		// Both the option syntax and a fragment of the mode list must appear.
		assertTrue(help.output().contains("-m <arg>") && help.output().contains("lookupMetadata, createArtist"), help.output());

		Program.Result modeHelp = program.run("-help", "status");
		assertEquals(0, modeHelp.exitCode(), modeHelp.output());
		assertTrue(modeHelp.output().contains("-m status") && modeHelp.output().contains("-vendor_id"), modeHelp.output());
	}

	@Test
	void helpForAnUnknownModeSaysSo() throws Exception {
		Program.Result result = program.run("-help", "nosuchmode");
		// Only the message is checked; the exit code is not asserted.
		assertTrue(result.output().contains("Unknown mode: nosuchmode"), result.output());
	}

	@Test
	void infoPrintsTheNoticeAndTheAcknowledgements() throws Exception {
		Program.Result result = program.run("-info");
		assertEquals(0, result.exitCode(), result.output());
		// The acknowledgements heading shows that the resources bundle's files were found.
		assertTrue(result.output().contains("This program uses the following libraries:"), result.output());
	}
}
