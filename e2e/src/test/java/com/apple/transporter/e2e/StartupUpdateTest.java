/*
 * Checks the start-up update against a repository tree served from a per-test folder, with a fresh
 * home for each test. publishUpdate writes a newer bootstrapper jar (its properties rewritten), a
 * .sha256 beside it and a newer starter under the new version's folder, and sets the four fields
 * that later assertions read, so it must run first in the tests that use them. publishMainBundle
 * instead puts a newer main bundle and resources fragment into the installed version's folder.
 * Each test either expects the newer artefacts in the config home and in the run, or writes a
 * checksum the published file cannot match and expects the installed ones to be used.
 */
package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start-up update: the repository server has a newer bootstrapper (with its SHA-256) whose
 * bootstrap bundles name a newer starter that only the repository has (with its MD5), or a newer
 * main bundle that the starter's updater fetches.
 */
class StartupUpdateTest {
	@TempDir
	Path home;
	/**
	 * Served to the program in place of Program.REPOSITORY by passing it to the Program
	 * constructor.
	 */
	@TempDir
	Path repository;

	/**
	 * Used both as bootstrapper.version and as the repository index folder under
	 * repositories/jse9.
	 */
	private String version;
	private String starterVersion;
	private Path bootstrapper;
	private Path starter;

	/** Publishes the newer bootstrapper and starter in {@code repository}. */
	private void publishUpdate() throws Exception {
		Path installedStarter = Program.bundle("com.apple.transporter.starter");
		Path installedBootstrapper = Program.APP.resolve("lib/osgibootstrapper.jar");
		version = Program.nextVersion(Program.bootstrapperProperties().getProperty("bootstrapper.version"));
		starterVersion = Program.nextVersion(Program.bundleVersion(installedStarter));

		// The (?m) flag anchors ^ and $ at each line, so only the two version lines change. The
		// starter requirement becomes the range from starterVersion up to 2, so only the newly
		// published starter satisfies it.
		String properties = Program.text(installedBootstrapper, "osgibootstrapper.properties")
				.replaceAll("(?m)^bootstrapper\\.version=.*$", "bootstrapper.version=" + version)
				.replaceAll("(?m)^repo\\.index\\.obr\\.version=.*$", "repo.index.obr.version=" + version)
				.replaceAll("com\\.apple\\.transporter\\.starter;version=\"[^\"]*\"",
						"com.apple.transporter.starter;version=\"[" + starterVersion + ",2)\"");
		bootstrapper = repository.resolve("transporter/lib/osgibootstrapper.jar");
		// The rewritten text is encoded as ISO-8859-1, the charset java.util.Properties reads by
		// default.
		Program.copyJar(installedBootstrapper, bootstrapper, "osgibootstrapper.properties",
				properties.getBytes(StandardCharsets.ISO_8859_1), null);
		// The hex digest of the new jar, written next to it;
		// bootstrapperWhoseSha256DiffersFromTheServersIsNotUsed overwrites this file.
		Files.writeString(Path.of(bootstrapper + ".sha256"), Program.hex("SHA-256", bootstrapper));

		// The folder name matches the rewritten repo.index.obr.version, which is where the new
		// bootstrapper's bundles are looked up.
		starter = repository.resolve("transporter/repositories/jse9/" + version + "/starter-" + starterVersion + ".jar");
		Program.copyJar(installedStarter, starter, null, null, starterVersion);
	}

	@Test
	void newerBundleInTheRepositoryIsFetchedAndRuns() throws Exception {
		publishUpdate();
		try (Program program = new Program(home, repository)) {
			Program.Result result = program.run("-enableOSGiLogging", "-help");
			String output = result.output();

			assertEquals(0, result.exitCode(), output);
			assertTrue(output.contains("started bundle com.apple.transporter.starter_" + starterVersion), output);
			assertTrue(output.contains("usage:"), output);
			// Files.mismatch returns -1 only for identical contents, so the downloaded
			// bootstrapper is the published jar byte for byte.
			assertEquals(-1, Files.mismatch(bootstrapper, program.configHome().resolve("lib/osgibootstrapper.jar")), output);
			assertEquals(-1, Files.mismatch(starter, program.configHome().resolve("obr/" + version + "/" + starter.getFileName())));
			// A second run against the now-updated config home must still start.
			result = program.run("-version");
			assertEquals(0, result.exitCode(), result.output());
		}
	}

	/** Publishes a newer main bundle with its resources fragment in the repository's current version folder. */
	private String publishMainBundle() throws Exception {
		Path main = Program.bundle("com.apple.transporter.itmstransporter");
		String installed = Program.bundleVersion(main);
		String newer = Program.nextVersion(installed);
		// No newer bootstrapper is published here, so the bundle goes into the folder named after
		// the installed version.
		Path folder = repository.resolve("transporter/repositories/jse9/" + installed);
		Program.copyJar(main, folder.resolve("itmstransporter-" + newer + ".jar"), null, null, newer);
		Program.copyJar(Program.bundle("com.apple.transporter.resources"), folder.resolve("resources-" + newer + ".jar"), null, null, newer);
		return newer;
	}

	@Test
	void newerMainBundleInTheRepositoryIsFetchedAndRuns() throws Exception {
		String newer = publishMainBundle();
		try (Program program = new Program(home, repository)) {
			Program.Result result = program.run("-enableOSGiLogging", "-version");

			assertEquals(0, result.exitCode(), result.output());
			// The version the resolver picks appears in the log, and it must be the newer one.
			assertTrue(result.output().contains("resolving: com.apple.transporter.itmstransporter version=" + newer), result.output());
		}
	}

	@Test
	void mainBundleWhoseSha256DiffersFromTheRepositoryIsNotUsed() throws Exception {
		String newer = publishMainBundle();
		String installed = Program.bundleVersion(Program.bundle("com.apple.transporter.itmstransporter"));
		// This index lists only the main bundle at the newer version, with a sha256 that the
		// assertions expect not to match the jar. The program must then report the download as
		// corrupted and resolve the installed version instead.
		Files.writeString(repository.resolve("transporter/repositories/jse9/" + installed + "/repository.xml"), "<repository name=\""
				+ installed + "\" lastmodified=\"20260101000000.000\"><resource symbolicname=\"com.apple.transporter.itmstransporter\" version=\""
				+ newer + "\" uri=\"/transporter/repositories/jse9/" + installed + "/itmstransporter-" + newer + ".jar\" sha256=\""
				+ "0".repeat(64) + "\"/></repository>");
		try (Program program = new Program(home, repository)) {
			Program.Result result = program.run("-enableOSGiLogging", "-help");

			assertEquals(0, result.exitCode(), result.output());
			assertTrue(result.output().contains("A downloaded software component is corrupted"), result.output());
			assertTrue(result.output().contains("resolving: com.apple.transporter.itmstransporter version=" + installed), result.output());
		}
	}

	@Test
	void bundleWhoseMd5DiffersFromTheRepositoryIsNotUsed() throws Exception {
		publishUpdate();
		// The starter folder's index gets an md5 the published starter is expected not to match.
		// The starter must then be neither started nor kept under obr/VERSION.
		Files.writeString(starter.resolveSibling("repository.xml"), "<repository name=\"" + version + "\" lastmodified=\"20260101000000.000\">"
				+ "<resource symbolicname=\"com.apple.transporter.starter\" version=\"" + starterVersion + "\" uri=\"/transporter/repositories/jse9/"
				+ version + "/" + starter.getFileName() + "\" md5=\"00000000000000000000000000000000\"/></repository>");
		try (Program program = new Program(home, repository)) {
			String output = program.run("-enableOSGiLogging", "-help").output();

			assertTrue(output.contains("Invalid checksum on resource download"), output);
			assertFalse(output.contains("started bundle com.apple.transporter.starter_" + starterVersion), output);
			assertFalse(Files.exists(program.configHome().resolve("obr/" + version + "/" + starter.getFileName())), output);
		}
	}

	@Test
	void bootstrapperWhoseSha256DiffersFromTheServersIsNotUsed() throws Exception {
		publishUpdate();
		// The sha256 of a different file replaces the bootstrapper's, so the new bootstrapper must
		// not be installed and the installed starter version still starts.
		Files.writeString(Path.of(bootstrapper + ".sha256"), Program.hex("SHA-256", starter));
		try (Program program = new Program(home, repository)) {
			String output = program.run("-enableOSGiLogging", "-help").output();

			assertFalse(Files.exists(program.configHome().resolve("lib/osgibootstrapper.jar")), output);
			assertTrue(output.contains("started bundle com.apple.transporter.starter_"
					+ Program.bundleVersion(Program.bundle("com.apple.transporter.starter"))), output);
		}
	}
}
