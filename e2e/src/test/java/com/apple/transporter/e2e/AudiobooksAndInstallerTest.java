package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.audiobooks.AudiobooksStub;
import stub.contentdelivery.ContentDeliveryStub;

/**
 * getAssetList, retrieveAsset (the audiobooks REST service, the files through the vbtx tool) and
 * downloadInstaller (the installer channel, the files through the vbtx tool), signed in with a password.
 * The REST stand-in takes the data-center address and passes the JSON-RPC calls on to the
 * content-delivery stand-in.
 */
class AudiobooksAndInstallerTest {
	static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Static and shared, because the servers start once for the class. Each test writes to its own
	 * file name under it so tests do not read each other's output.
	 */
	@TempDir
	static Path tmp;
	static ContentDeliveryStub contentDelivery;
	static HttpServer rest;
	static Program program;
	static Path data;
	static String installerVersion;

	@BeforeAll
	static void startServers() throws Exception {
		// One data folder: the accounts the content-delivery stand-in keeps and the audiobooks and
		// installers the REST stand-in serves.
		data = Files.createDirectories(tmp.resolve("data"));
		Files.writeString(data.resolve("users.json"), """
				[{"username": "reader@example.com", "password": "listen1", "providers": ["AudioHouse"]}]""");
		Files.writeString(data.resolve("providers.json"), """
				[{"longName": "Audio House", "shortName": "AudioHouse", "publicId": "5c1e2f3a-0000-4000-8000-00000000a001"},
				 {"longName": "Other House", "shortName": "OtherHouse", "publicId": "5c1e2f3a-0000-4000-8000-00000000b002"}]""");
		// The files have different sizes and seeded content, so a truncated or swapped file fails
		// the byte comparison.
		file("files/BOOK-001/01-departure.mp3", 70_000);
		file("files/BOOK-001/02-arrival.mp3", 33);
		file("files/BOOK-001/cover.jpg", 1_000);
		file("files/BOOK-002/01-only.mp3", 5_000);
		file("files/OLD-1/01.mp3", 10);
		// lastUpdatedDate decides the -startDate range. OLD-1 was updated in 2023, and OTHER-1
		// belongs to OtherHouse, which the signed-in provider is not, so only BOOK-001 and
		// BOOK-002 can be listed from 2024-01-01.
		Files.writeString(data.resolve("audiobooks.json"), """
				[{"id": "1500000001", "vendorId": "BOOK-001", "name": "The Sample Voyage", "provider": "AudioHouse", "lastUpdatedDate": "2024-03-01T10:00:00Z",
				  "readingOrder": [{"file": "files/BOOK-001/01-departure.mp3", "encodingFormat": "audio/mpeg"},
				                   {"file": "files/BOOK-001/02-arrival.mp3", "encodingFormat": "audio/mpeg"}],
				  "resources": [{"file": "files/BOOK-001/cover.jpg", "encodingFormat": "image/jpeg", "rel": "cover"}]},
				 {"id": "1500000002", "vendorId": "BOOK-002", "name": "A Second Sample", "provider": "AudioHouse", "lastUpdatedDate": "2024-04-15T08:30:00Z",
				  "readingOrder": [{"file": "files/BOOK-002/01-only.mp3", "encodingFormat": "audio/mpeg"}]},
				 {"id": "1400000009", "vendorId": "OLD-1", "name": "Before The Range", "provider": "AudioHouse", "lastUpdatedDate": "2023-06-01T00:00:00Z",
				  "readingOrder": [{"file": "files/OLD-1/01.mp3", "encodingFormat": "audio/mpeg"}]},
				 {"id": "1600000003", "vendorId": "OTHER-1", "name": "Another Provider's", "provider": "OtherHouse", "lastUpdatedDate": "2024-05-01T00:00:00Z",
				  "readingOrder": [{"file": "files/OLD-1/01.mp3", "encodingFormat": "audio/mpeg"}]}]
				""");
		// The program asks for the installers of its own version.
		installerVersion = Program.bundleVersion(Program.bundle("com.apple.transporter.resources"));
		// Both installers carry the version in their names. Only the Linux script should be
		// fetched for -os Linux.
		file("installers/" + installerVersion + "/installer_linux_" + installerVersion + ".sh", 40_000);
		file("installers/" + installerVersion + "/installer_" + installerVersion + ".pkg", 100);

		contentDelivery = new ContentDeliveryStub(0, data);
		contentDelivery.start();
		// One audiobook a page, so getAssetList pages through the range.
		rest = AudiobooksStub.start(0, data, "http://127.0.0.1:" + contentDelivery.port(), 1);
		program = new Program(Files.createDirectories(tmp.resolve("home")), Program.REPOSITORY);
	}

	@AfterAll
	static void stopServers() {
		program.close();
		rest.stop(0);
		contentDelivery.stop();
	}

	/**
	 * The seed comes from the name, so each file's bytes are the same on every run.
	 */
	static void file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(name.hashCode()).nextBytes(bytes);
		Files.createDirectories(data.resolve(name).getParent());
		Files.write(data.resolve(name), bytes);
	}

	/** The program signed in for the provider, its data center the REST stand-in. */
	static Program.Result run(String... args) throws Exception {
		// Points the data center at the REST stub over plain HTTP and signs in as AudioHouse. The
		// test's own arguments follow these.
		List<String> all = new ArrayList<>(List.of("-DDataCenter.port=" + rest.getAddress().getPort(), "-DDataCenter.scheme=http",
				"-u", "reader@example.com", "-p", "listen1", "-asc_provider", "AudioHouse"));
		all.addAll(List.of(args));
		return program.run(all.toArray(String[]::new));
	}

	@Test
	void getAssetListWritesTheAudiobooksUpdatedSinceTheStartDate() throws Exception {
		Path json = tmp.resolve("assets.json");

		Program.Result result = run("-m", "getAssetList", "-assetType", "audiobook", "-startDate", "2024-01-01", "-jsonFile",
				json.toString());

		assertEquals(0, result.exitCode(), result.output());
		JsonNode list = JSON.readTree(json.toFile());
		// There are two entries: OLD-1 is before the start date and OTHER-1 is another provider's.
		assertEquals(2, list.size(), list.toString());
		assertEquals("BOOK-001", list.get(0).path("attributes").path("vendorId").asText());
		assertEquals("BOOK-002", list.get(1).path("attributes").path("vendorId").asText());
	}

	@Test
	void aStartDateWithANegativeOffsetCountsFromMidnightThere() throws Exception {
		Path json = tmp.resolve("assets-offset.json");

		// Midnight at -05:00 is 2024-03-01T05:00Z. BOOK-001, updated at 10:00Z that day, is inside
		// the range, and BOOK-002 in April is too.
		Program.Result result = run("-m", "getAssetList", "-assetType", "audiobook", "-startDate", "2024-03-01-05:00", "-jsonFile",
				json.toString());

		assertEquals(0, result.exitCode(), result.output());
		JsonNode list = JSON.readTree(json.toFile());
		assertEquals(2, list.size(), list.toString());
		assertEquals("BOOK-001", list.get(0).path("attributes").path("vendorId").asText());
	}

	@Test
	void retrieveAssetBringsTheFilesWholeAndDecrypted() throws Exception {
		Path destination = tmp.resolve("retrieved");

		Program.Result result = run("-m", "retrieveAsset", "-assetType", "audiobook", "-vendor_id", "BOOK-001", "-destination",
				destination.toString());

		assertEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("Download successful for the audiobook with vendor ID: BOOK-001"), result.output());
		Path book = destination.resolve("BOOK-001.audiobook");
		// Each file must match the source byte for byte after decryption.
		for (String name : List.of("01-departure.mp3", "02-arrival.mp3", "cover.jpg")) {
			assertArrayEquals(Files.readAllBytes(data.resolve("files/BOOK-001/" + name)), Files.readAllBytes(book.resolve(name)), name);
		}
		assertEquals("The Sample Voyage", JSON.readTree(book.resolve("metadata.json").toFile()).path("name").asText());
	}

	@Test
	void downloadInstallerFetchesTheInstallerForThisPlatform() throws Exception {
		Path destination = Files.createDirectories(tmp.resolve("installer"));
		String name = "installer_linux_" + installerVersion + ".sh";

		// This test skips run(), so there are no sign-in options. Only the installer channel root
		// is pointed at the stub's /asu path.
		Program.Result result = program.run("-m", "downloadInstaller", "-os", "Linux", "-arch", "x86_64", "-destination",
				destination.toString(), "-Dasu.channels.root.url=http://127.0.0.1:" + rest.getAddress().getPort() + "/asu");

		assertEquals(0, result.exitCode(), result.output());
		assertArrayEquals(Files.readAllBytes(data.resolve("installers/" + installerVersion + "/" + name)),
				Files.readAllBytes(destination.resolve(name)));
		// The package for another platform must not be downloaded.
		assertFalse(Files.exists(destination.resolve("installer_" + installerVersion + ".pkg")));
		// The output tells the user to make the script executable.
		assertTrue(result.output().contains("chmod +x " + destination.resolve(name)), result.output());
	}

	@Test
	void aStartDateInTheWrongFormIsRefusedWithItsValue() throws Exception {
		Path json = tmp.resolve("never.json");

		Program.Result result = run("-m", "getAssetList", "-assetType", "audiobook", "-startDate", "03/01/2024", "-jsonFile",
				json.toString());

		assertNotEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("Could not parse the -startDate option's value of: 03/01/2024"), result.output());
		// The date is refused before any output file is written.
		assertFalse(Files.exists(json));
	}
}
