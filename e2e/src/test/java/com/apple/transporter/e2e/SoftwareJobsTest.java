/*
 * End-to-end tests that run the program against a local REST server and a content-delivery server
 * sharing one data folder, then read that folder's JSON record files and received parts to check
 * what the program sent. Each test gets fresh servers, a fresh Program and a data folder seeded
 * from the sample data plus a one-app apps.json, so records never pass from one test to another.
 * Inputs are built per test: .ipa zips, plists describing the bundle, and .pkg and .aar files of
 * seeded random bytes. run signs in with a password; the cliff test passes JVM options and no
 * password instead.
 */
package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.contentdelivery.ContentDeliveryStub;
import stub.rest.RestStub;

/**
 * Software builds (upload and developerAPIUpload of an .ipa or .pkg with -assetDescription, the legacy
 * flow, a token from the cliff tool, an unknown bundle id) and asset packs (uploadAssetPack,
 * listAssetPacks, listAssetPackVersions, assetPackStatus). The REST stand-in takes the data-center
 * address, cuts the files into 5 MiB parts (the program's part size for files under 300 MiB) and passes
 * the JSON-RPC calls on to the content-delivery stand-in; both keep their records in one data folder.
 */
class SoftwareJobsTest {
	/**
	 * The system property overrides the default path, which is relative to the working directory.
	 */
	static final Path SAMPLE_DATA = Path.of(System.getProperty("contentdelivery.sample", "../stubs/contentdelivery/sample-data"));
	/**
	 * Made absolute because Program.run starts the program with the app layout as its working
	 * directory.
	 */
	static final Path CLIFF_HOME = Path.of("../stubs/cliff").toAbsolutePath().normalize();
	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Must match the id in the apps.json written by startServers and the -apple_id given to the
	 * asset-pack modes.
	 */
	static final String APP_ID = "6400000001";

	@TempDir
	Path tmp;
	Path data;
	ContentDeliveryStub contentDelivery;
	HttpServer rest;
	Program program;

	@BeforeEach
	void startServers() throws Exception {
		data = Files.createDirectories(tmp.resolve("data"));
		// Only regular files are copied, not subfolders; Files.copy would fail on an existing
		// target, which the fresh folder rules out.
		try (Stream<Path> files = Files.list(SAMPLE_DATA)) {
			for (Path f : files.filter(Files::isRegularFile).toList()) {
				Files.copy(f, data.resolve(f.getFileName()));
			}
		}
		// gil@example.com is the one user of GammaApps, whose app this is
		Files.writeString(data.resolve("apps.json"), """
				[ { "id" : "%s", "bundleId" : "com.example.notes", "name" : "Gamma Notes", "sku" : "NOTES1", "provider" : "GammaApps" } ]
				""".formatted(APP_ID));
		// Both servers read and write this folder, so assertions can inspect it directly after a
		// run.
		contentDelivery = new ContentDeliveryStub(0, data);
		contentDelivery.start();
		// Port 0 gives an ephemeral port, read back in asGil.
		rest = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// 5L keeps the product in long arithmetic: 5 x 1024 x 1024 = 5,242,880 bytes per part;
		// JSON-RPC calls go on to the content-delivery server at this URL.
		RestStub.install(rest, data, 5L * 1024 * 1024, "http://127.0.0.1:" + contentDelivery.port());
		// A cached pool lets the server handle requests concurrently instead of on HttpServer's
		// default single dispatch thread.
		rest.setExecutor(Executors.newCachedThreadPool());
		rest.start();
		program = new Program(Files.createDirectories(tmp.resolve("home")), Program.REPOSITORY);
	}

	@AfterEach
	void stopServers() {
		program.close();
		rest.stop(0);
		contentDelivery.stop();
	}

	/** The data-center settings (the REST stand-in), the user of GammaApps and its provider, then args. */
	String[] asGil(String... args) {
		// These -D settings come after the launcher jar, so they reach the program as arguments,
		// not as JVM system properties; they point the data center at the REST server over plain
		// http.
		List<String> all = new ArrayList<>(List.of("-DDataCenter.port=" + rest.getAddress().getPort(), "-DDataCenter.scheme=http",
				"-u", "gil@example.com", "-asc_provider", "GammaApps"));
		all.addAll(List.of(args));
		return all.toArray(String[]::new);
	}

	/** Signed in with the password. */
	Program.Result run(String... args) throws Exception {
		// Puts -p and the password ahead of the test's args, giving the order: data-center
		// settings, user, provider, password, args.
		return program.run(asGil(Stream.concat(Stream.of("-p", "secret3"), Stream.of(args)).toArray(String[]::new)));
	}

	static byte[] bytes(int size, long seed) {
		byte[] b = new byte[size];
		// A fixed seed gives the same bytes each run, so uploads and byte comparisons repeat
		// exactly.
		new Random(seed).nextBytes(b);
		return b;
	}

	/** An .ipa: a zip with Payload/Notes.app/Info.plist and an executable of the given size (stored, so the size holds). */
	Path ipa(String name, int executableSize) throws Exception {
		Path ipa = tmp.resolve(name);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(ipa))) {
			// Level 0 leaves the data uncompressed, so the archive stays a little over the
			// executable size; with 11,000,000 bytes the .ipa exceeds two 5,242,880-byte parts and
			// needs three.
			zip.setLevel(0);
			zip.putNextEntry(new ZipEntry("Payload/Notes.app/Info.plist"));
			zip.write(plist("""
					<key>CFBundleIdentifier</key><string>com.example.notes</string>
					<key>CFBundlePackageType</key><string>APPL</string>
					<key>CFBundleShortVersionString</key><string>2.2</string>
					<key>CFBundleVersion</key><string>42</string>
					<key>CFBundleExecutable</key><string>Notes</string>
					<key>MinimumOSVersion</key><string>15.0</string>""").getBytes());
			zip.putNextEntry(new ZipEntry("Payload/Notes.app/Notes"));
			zip.write(bytes(executableSize, 1));
		}
		return ipa;
	}

	/** The asset description Xcode exports (AppStoreInfo.plist): the app bundle's identity in product-metadata.packages[0].bundles[0]. */
	Path assetDescription(String bundleId, String platform, String version) throws Exception {
		// The file name joins bundle id and version, e.g. com.example.notes-42.plist; the
		// positional %1$s and %3$s let the id and version each appear twice.
		return Files.writeString(tmp.resolve(bundleId + "-" + version + ".plist"), plist("""
				<key>product-metadata</key><dict><key>packages</key><array><dict><key>bundles</key><array><dict>
				  <key>bundle-identifier</key><string>%1$s</string>
				  <key>platform-display-name</key><string>%2$s</string>
				  <key>CFBundleShortVersionString</key><string>2.2</string>
				  <key>CFBundleVersion</key><string>%3$s</string>
				  <key>Info.plist</key><dict><key>content</key><dict>
				    <key>CFBundleIdentifier</key><string>%1$s</string>
				    <key>CFBundlePackageType</key><string>APPL</string>
				    <key>CFBundleShortVersionString</key><string>2.2</string>
				    <key>CFBundleVersion</key><string>%3$s</string>
				    <key>MinimumOSVersion</key><string>15.0</string>
				  </dict></dict>
				</dict></array></dict></array></dict>""".formatted(bundleId, platform, version)));
	}

	static String plist(String dictContent) {
		return """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
				<plist version="1.0"><dict>
				%s
				</dict></plist>
				""".formatted(dictContent);
	}

	JsonNode records(String name) throws Exception {
		Path file = data.resolve(name + ".json");
		// A missing record file counts as an empty array, so callers can iterate it or get size 0
		// without checking existence.
		return Files.exists(file) ? JSON.readTree(file.toFile()) : JSON.createArrayNode();
	}

	/** The service joined the file's parts under received/ and marked its delivery file COMPLETE. */
	void assertDelivered(String kind, Path sent, String output) throws Exception {
		JsonNode file = null;
		// Matches by file name alone; if several records share a name, the last one wins.
		for (JsonNode f : records(kind)) {
			if (f.path("fileName").asText().equals(sent.getFileName().toString())) {
				file = f;
			}
		}
		assertTrue(null != file, output);
		assertEquals("COMPLETE", file.path("state").asText(), file + "\n" + output);
		assertArrayEquals(Files.readAllBytes(sent), Files.readAllBytes(data.resolve("received").resolve(file.path("id").asText())
				.resolve(sent.getFileName())), output);
	}

	@Test
	void uploadOfAnIpaCreatesTheBuildAndDeliversDescriptionAndIpaInParts() throws Exception {
		Path ipa = ipa("Notes.ipa", 11_000_000);
		Path description = assetDescription("com.example.notes", "iOS App", "42");

		Program.Result result = run("-m", "upload", "-assetFile", ipa.toString(), "-assetDescription", description.toString());

		assertEquals(0, result.exitCode(), result.output());
		JsonNode build = records("builds").get(0);
		// One joined string puts all three fields in a single failure message; IOS follows the
		// "iOS App" display name in the description.
		assertEquals(APP_ID + " 42 IOS", build.path("appId").asText() + " " + build.path("version").asText() + " "
				+ build.path("platform").asText(), build.toString());
		assertDelivered("buildDeliveryFiles", description, result.output());
		assertDelivered("buildDeliveryFiles", ipa, result.output());
	}

	@Test
	void developerAPIUploadOfAPkgMakesAMacBuild() throws Exception {
		// 300,000 bytes is under one 5,242,880-byte part, so the .pkg goes up in a single part;
		// the "macOS App" description gives MAC_OS.
		Path pkg = Files.write(tmp.resolve("Notes.pkg"), bytes(300_000, 2));
		Path description = assetDescription("com.example.notes", "macOS App", "43");

		Program.Result result = run("-m", "developerAPIUpload", "-assetFile", pkg.toString(), "-assetDescription", description.toString());

		assertEquals(0, result.exitCode(), result.output());
		assertEquals("MAC_OS", records("builds").get(0).path("platform").asText());
		assertDelivered("buildDeliveryFiles", pkg, result.output());
	}

	@Test
	void aTokenFromTheCliffToolSignsInAUserOfTheCliffDomains() throws Exception {
		Path ipa = ipa("Notes.ipa", 10_000);
		Path description = assetDescription("com.example.notes", "iOS App", "42");

		// no password: the cliff argument editor runs CLIFF_HOME/bin/cliff for the user's token
		Program.Result result = program.run(List.of("-DCLIFF.domains=example.com", "-DCLIFF_AC_APP_ID_KEY=e2e"), asGil("-m", "upload",
				"-enableCliff", "-cliffHome", CLIFF_HOME.toString(), "-assetFile", ipa.toString(), "-assetDescription", description.toString()));

		assertEquals(0, result.exitCode(), result.output());
		assertDelivered("buildDeliveryFiles", ipa, result.output());
		assertFalse(Files.exists(data.resolve("tokens.json")), "the token came from cliff, not from the service");
	}

	@Test
	void anUnknownBundleIdCreatesNoBuild() throws Exception {
		Path ipa = ipa("Other.ipa", 10_000);
		Path description = assetDescription("com.example.unknown", "iOS App", "1");

		Program.Result result = run("-m", "upload", "-assetFile", ipa.toString(), "-assetDescription", description.toString());

		assertNotEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("Could not find an application record with bundleId: com.example.unknown."), result.output());
		assertEquals(0, records("builds").size(), result.output());
	}

	@Test
	void anAssetDescriptionWithoutBundleIdIsAnAnalysisError() throws Exception {
		Path ipa = ipa("Notes.ipa", 10_000);
		Path description = assetDescription("com.example.notes", "iOS App", "42");
		// Removes only the top-level bundle-identifier key and value; the CFBundleIdentifier
		// inside the Info.plist dict stays, yet the upload must still fail.
		Files.writeString(description, Files.readString(description).replace("<key>bundle-identifier</key><string>com.example.notes</string>", ""));

		Program.Result result = run("-m", "upload", "-assetFile", ipa.toString(), "-assetDescription", description.toString());

		assertNotEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("Could not determine the bundle identifier."), result.output());
		assertEquals(0, records("builds").size(), result.output());
	}

	@Test
	void theLegacyFlowLooksUpTheAppleIdAndUploadsAGeneratedPackage() throws Exception {
		Path ipa = ipa("Notes.ipa", 10_000);
		Path description = assetDescription("com.example.notes", "iOS App", "42");

		// The legacy switch is passed as a program argument before -m, like asGil's other -D
		// settings.
		Program.Result result = run("-Dsoftware.upload.legacy.flow.enabled=true", "-m", "developerAPIUpload",
				"-assetFile", ipa.toString(), "-assetDescription", description.toString());

		assertEquals(0, result.exitCode(), result.output());
		// lookupSoftwareForBundleId gave the app's Apple ID (providers.json), which names the package the service keeps
		Path received = data.resolve("packages/GammaApps/3000000001.itmsp");
		// The package folder is named after the app's Apple ID; its .ipa must match the sent one
		// byte for byte and metadata.xml must carry the same apple_id.
		assertArrayEquals(Files.readAllBytes(ipa), Files.readAllBytes(received.resolve("Notes.ipa")), result.output());
		assertTrue(Files.readString(received.resolve("metadata.xml")).contains("apple_id=\"3000000001\""), result.output());
	}

	@Test
	void uploadAssetPackMakesVersionOneAndDeliversTheArchiveInParts() throws Exception {
		Path aar = tmp.resolve("Levels.aar");
		try (OutputStream out = Files.newOutputStream(aar)) {
			// Four ASCII bytes AA01 followed by 11,000,000 random bytes give 11,000,004 bytes,
			// three 5 MiB parts.
			out.write("AA01".getBytes());
			out.write(bytes(11_000_000, 3));
		}

		Program.Result result = run("-m", "uploadAssetPack", "-apple_id", APP_ID, "-assetPackId", "com.example.notes.levels",
				"-assetFile", aar.toString());

		assertEquals(0, result.exitCode(), result.output());
		// The first upload of a new pack id is expected to create version 1.
		assertTrue(result.output().contains("ASSET PACK VERSION: 1"), result.output());
		assertEquals("com.example.notes.levels", records("backgroundAssets").get(0).path("assetPackIdentifier").asText());
		assertDelivered("backgroundAssetUploadFiles", aar, result.output());
	}

	@Test
	void listAssetPacksVersionsAndStatusShowWhatTheServiceKeeps() throws Exception {
		// These three files replace any sample records: one pack for APP_ID, two versions of it,
		// and one COMPLETE upload file that belongs only to version 1.
		Files.writeString(data.resolve("backgroundAssets.json"), """
				[ { "id" : "ba-1", "appId" : "%s", "assetPackIdentifier" : "com.example.notes.levels", "createdDate" : "2024-05-01T10:00:00Z" } ]
				""".formatted(APP_ID));
		Files.writeString(data.resolve("backgroundAssetVersions.json"), """
				[ { "id" : "bav-1", "assetId" : "ba-1", "version" : "1", "createdDate" : "2024-05-01T10:01:00Z" },
				  { "id" : "bav-2", "assetId" : "ba-1", "version" : "2", "createdDate" : "2024-05-02T10:01:00Z" } ]""");
		Files.writeString(data.resolve("backgroundAssetUploadFiles.json"), """
				[ { "id" : "f-1", "versionId" : "bav-1", "assetType" : "ASSET", "fileName" : "Levels.aar", "fileSize" : 10, "state" : "COMPLETE" } ]""");

		Program.Result packs = run("-m", "listAssetPacks", "-apple_id", APP_ID);
		Program.Result versions = run("-m", "listAssetPackVersions", "-apple_id", APP_ID, "-assetPackId", "com.example.notes.levels");
		Program.Result status = run("-m", "assetPackStatus", "-apple_id", APP_ID, "-assetPackId", "com.example.notes.levels",
				"-assetPackVersionNumber", "2");

		assertEquals(0, packs.exitCode(), packs.output());
		assertTrue(packs.output().contains("Found 1 background asset(s).") && packs.output().contains("Asset Pack Identifier: com.example.notes.levels"),
				packs.output());
		assertEquals(0, versions.exitCode(), versions.output());
		assertTrue(versions.output().contains("Found 2 background asset version(s).") && versions.output().contains("Version State: COMPLETE"),
				versions.output());
		assertEquals(0, status.exitCode(), status.output());
		// Version 2 has no upload file record, so its status is expected as AWAITING_UPLOAD; the
		// COMPLETE in the versions listing comes from version 1.
		assertTrue(status.output().contains("Version UUID: bav-2") && status.output().contains("Version State: AWAITING_UPLOAD"), status.output());
	}
}
