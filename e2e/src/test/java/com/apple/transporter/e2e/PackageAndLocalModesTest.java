/*
 * End-to-end tests that start the real program through Program and check its exit result and
 * console output. They cover package verification, stub-package creation, raw-asset validation,
 * EPUB repair, offline software-package completion and the -CSPort connection service. One
 * content-delivery server and one Program, with its repository server, are made once for the class
 * and shared by every test through static fields, so the software-package test must start a new
 * server after stopping the old one. Inputs are built on the fly in the shared temporary folder:
 * media from ImageIO and AudioSystem, film packages whose metadata carries those files' real sizes
 * and MD5 sums, zipped EPUBs and a seeded random .ipa. The connection-service test runs a
 * hand-written client on a background thread while the program runs.
 */
package com.apple.transporter.e2e;

import static com.apple.transporter.e2e.OtherModesTest.assertFails;
import static com.apple.transporter.e2e.OtherModesTest.assertSucceeds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.contentdelivery.ContentDeliveryStub;

/**
 * verify, createAssetOnlyStubPackage and validateRawAssets (media described by the mudhorn stand-in)
 * against the content-delivery stand-in; the local modes repairEpubAssets and generateSoftwareItmsp; and
 * -CSPort, the connection service a client on the same machine talks to while the program runs.
 */
class PackageAndLocalModesTest {
	/**
	 * Static, so one temporary folder lives through all tests; files from earlier tests stay,
	 * which is why each test works in its own subfolder.
	 */
	@TempDir
	static Path tmp;
	/**
	 * Not final: the generateSoftwareItmsp test replaces it with a new server, and run reads this
	 * field on each call, so later tests reach the new one.
	 */
	static ContentDeliveryStub contentDelivery;
	static Program program;

	@BeforeAll
	static void startServers() throws Exception {
		// Runs once before all tests; the server is given port 0 and a data folder prepared by
		// OtherModesTest.copySampleData under tmp/contentdelivery.
		contentDelivery = new ContentDeliveryStub(0, OtherModesTest.copySampleData(tmp.resolve("contentdelivery")));
		contentDelivery.start();
		// Program's constructor starts the repository HTTP server on a free port, and close stops
		// it again.
		program = new Program(Files.createDirectories(tmp.resolve("home")), Program.REPOSITORY);
	}

	@AfterAll
	static void stopServers() {
		program.close();
		contentDelivery.stop();
	}

	/**
	 * Reads contentDelivery at call time, so calls made after the server was replaced use the new
	 * one.
	 */
	static Program.Result run(String... args) throws Exception {
		return OtherModesTest.run(program, contentDelivery, args);
	}

	/** A 64x48 PNG image and a 0.1 second 48 kHz 16-bit stereo WAVE file in {@code folder}. */
	static void writeMedia(Path folder) throws IOException {
		Files.createDirectories(folder);
		// The new image is all black; only its 64x48 size matters, and verify later expects it in
		// the image track.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("cover.png").toFile());
		AudioFormat format = new AudioFormat(48_000, 16, 2, true, false);
		// A frame length of 4,800 is 0.1 s at 48,000 frames per second; each frame is 2 channels x
		// 2 bytes = 4 bytes, so the zero-filled buffer needs 4,800 x 4 = 19,200 bytes.
		try (AudioInputStream silence = new AudioInputStream(new ByteArrayInputStream(new byte[19_200]), format, 4_800)) {
			AudioSystem.write(silence, AudioFileFormat.Type.WAVE, folder.resolve("tone.wav").toFile());
		}
	}

	/** A film package naming its tone.wav and cover.png, with a wrong size for cover.png if asked. */
	static Path filmPackage(Path folder, String vendorId, boolean wrongCoverSize) throws Exception {
		// The folder is named after the vendor id, so two calls with different ids in one folder
		// give two packages.
		Path pkg = folder.resolve(vendorId + ".itmsp");
		writeMedia(pkg);
		// The media are written first because the metadata embeds their actual sizes and MD5 sums;
		// with wrongCoverSize a cover of N bytes is listed as N+1, which verify reports as a size
		// mismatch.
		Files.writeString(pkg.resolve("metadata.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<package xmlns="http://apple.com/itunes/importer" version="film5.0">
				  <provider>AcmeRecords</provider>
				  <video>
				    <vendor_id>%s</vendor_id>
				    <title>First Light</title>
				    <assets>
				      <asset type="full"><data_file role="source"><file_name>tone.wav</file_name><size>%d</size><checksum type="md5">%s</checksum></data_file></asset>
				      <asset type="artwork"><data_file><file_name>cover.png</file_name><size>%d</size><checksum type="md5">%s</checksum></data_file></asset>
				    </assets>
				  </video>
				</package>
				""".formatted(vendorId, Files.size(pkg.resolve("tone.wav")), Program.hex("MD5", pkg.resolve("tone.wav")),
				Files.size(pkg.resolve("cover.png")) + (wrongCoverSize ? 1 : 0),
				Program.hex("MD5", pkg.resolve("cover.png"))));
		return pkg;
	}

	@Test
	void verifyChecksEachPackageAndDescribesItsMedia() throws Exception {
		// V1 is correct and V2 has the wrong cover size, so verifying the folder checks two
		// packages and must fail overall while still listing V1 as verified.
		Path folder = Files.createDirectories(tmp.resolve("verify"));
		Path good = filmPackage(folder, "V1", false);
		Path bad = filmPackage(folder, "V2", true);

		Program.Result result = run("-m", "verify", "-u", "ann@example.com", "-p", "secret1", "-f", folder.toString());

		assertFails(result, "1 package was verified successfully:\n\t" + good,
				bad + " - Error Messages:", "The file size for the local file cover.png does not match what is in the metadata.");
		// the mudhorn describer read the media headers (logged at the default eXtreme level)
		assertTrue(result.output().contains("<track type=\"image\" width=\"64\" height=\"48\""), result.output());
		// These values match writeMedia: 2 channels, 48,000 Hz, 16 bits and 4,800 frames / 48,000
		// = 0.100 seconds.
		assertTrue(result.output().contains("<track type=\"audio\" format=\"1\" channels=\"2\" sample_rate=\"48000\" bits_per_sample=\"16\" duration_seconds=\"0.100\""),
				result.output());
		assertFails(run("-m", "verify", "-u", "ann@example.com", "-p", "secret1"), "Please specify a value for required option: f");
	}

	@Test
	void createAssetOnlyStubPackageWritesTheItemsStubPackage() throws Exception {
		Path destination = Files.createDirectories(tmp.resolve("stubs"));

		assertSucceeds(run("-m", "createAssetOnlyStubPackage", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords",
				"-vendor_identifier", "V1", "-destination", destination.toString()), "The stub package for video vendor id V1 has been created.");
		// The unknown id NOPE must fail with a not-found message; the metadata check below reads
		// the package that only the V1 call wrote.
		assertFails(run("-m", "createAssetOnlyStubPackage", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords",
				"-vendor_identifier", "NOPE", "-destination", destination.toString()), "No item with the vendor id 'NOPE'");

		String metadata = Files.readString(destination.resolve("V1.itmsp/metadata.xml"));
		assertTrue(metadata.contains("<provider>AcmeRecords</provider>") && metadata.contains("<vendor_id>V1</vendor_id>"), metadata);
	}

	@Test
	void validateRawAssetsDescribesTheMediaWithMudhornAndMovesTheValidatedFiles() throws Exception {
		Path assets = tmp.resolve("raw");
		writeMedia(assets);
		Files.writeString(assets.resolve("notes.txt"), "not media");
		Path success = tmp.resolve("validated");
		// broken.png goes in a separate folder so the first run, which uses -assetFolder, never
		// sees it.
		Path broken = Files.writeString(Files.createDirectories(tmp.resolve("broken")).resolve("broken.png"), "not an image");

		assertSucceeds(run("-m", "validateRawAssets", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-assetFolder",
				assets.toString(), "-success", success.toString()), "2 assets were validated successfully:",
				"The file notes.txt is not of a supported asset type and is not validated.");
		// Validated media are moved into the -success folder, while the unsupported notes.txt
		// stays where it was.
		assertTrue(Files.exists(success.resolve("cover.png")) && Files.exists(success.resolve("tone.wav")), "moved to -success");
		assertTrue(Files.exists(assets.resolve("notes.txt")), "an unsupported file stays");
		// a file mudhorn cannot read falls back to the legacy describers, which have none for it
		assertSucceeds(run("-m", "validateRawAssets", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-assetFile",
				broken.toString()), "Could not describe the file: broken.png with the mudhorn describer; will use the legacy describer.",
				"broken.png is not a valid public.png file: no PNG signature", "The asset could not be analysed");
	}

	@Test
	void repairEpubAssetsRewritesEachEpubAndReportsTheOnesItCannotRead() throws Exception {
		Path folder = Files.createDirectories(tmp.resolve("epubs"));
		Path destination = Files.createDirectories(tmp.resolve("repaired"));
		// book.epub has mimetype after other entries, a .DS_Store entry and a file absent from the
		// manifest; the repaired copy must put mimetype first and drop the other two because of
		// -removeUnmanifestedFiles.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(folder.resolve("book.epub")))) {
			entry(out, "META-INF/container.xml", """
					<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container" version="1.0"><rootfiles>
					<rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""");
			entry(out, "OEBPS/content.opf", """
					<package xmlns="http://www.idpf.org/2007/opf" version="3.0"><manifest>
					<item id="c1" href="chapter1.xhtml" media-type="application/xhtml+xml"/></manifest></package>""");
			entry(out, "OEBPS/chapter1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>One</p></body></html>");
			entry(out, "mimetype", "application/epub+zip");
			entry(out, "OEBPS/.DS_Store", "junk");
			entry(out, "OEBPS/notes.txt", "not in the manifest");
		}
		// bad.epub is plain text, so opening it as a zip fails; the run then fails overall but
		// still reports the repaired book.epub with its MD5.
		Files.writeString(folder.resolve("bad.epub"), "not a zip");

		Program.Result result = run("-m", "repairEpubAssets", "-assetFolder", folder.toString(), "-destination", destination.toString(),
				"-removeUnmanifestedFiles");

		Path repaired = destination.resolve("book.epub");
		assertFails(result, "An error occurred while repairing the publication asset 'bad.epub'.", "Not a zip archive",
				"Repaired publication asset(s) information, despite error:", repaired + "  " + Program.hex("MD5", repaired));
		try (ZipFile zip = new ZipFile(repaired.toFile())) {
			// Collections.list keeps the archive's entry order, which the next assertion compares
			// exactly.
			List<String> names = Collections.list(zip.entries()).stream().map(ZipEntry::getName).toList();
			assertEquals(List.of("mimetype", "META-INF/container.xml", "OEBPS/content.opf", "OEBPS/chapter1.xhtml"), names);
			// entry writes every entry with the stream's default deflate method, so a STORED
			// mimetype shows the file was rewritten rather than copied.
			assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
		}
		assertFalse(Files.exists(destination.resolve("bad.epub")));
	}

	static void entry(ZipOutputStream out, String name, String text) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}

	@Test
	void generateSoftwareItmspCompletesTheSoftwareAssetsOffline() throws Exception {
		Path pkg = Files.createDirectories(tmp.resolve("software/app.itmsp"));
		// Seed 5 makes the 5,000 bytes the same on every run; the metadata names Notes.ipa without
		// a size or checksum, which the mode must fill in.
		byte[] ipa = new byte[5_000];
		new Random(5).nextBytes(ipa);
		Files.write(pkg.resolve("Notes.ipa"), ipa);
		Files.writeString(pkg.resolve("metadata.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<package xmlns="http://apple.com/itunes/importer" version="software5.4">
				  <software_assets apple_id="3000000001" app_platform="ios">
				    <asset type="bundle"><data_file><file_name>Notes.ipa</file_name></data_file></asset>
				  </software_assets>
				</package>
				""");
		// The content-delivery server is stopped so the mode must work without it; the finally
		// block starts a new one on the same data folder even when an assertion fails, because
		// later tests share the static field.
		contentDelivery.stop();
		try {
			assertSucceeds(run("-m", "generateSoftwareItmsp", "-f", pkg.toString(), "-apple_id", "3000000001"));
			assertFails(run("-m", "generateSoftwareItmsp", "-f", pkg.toString()), "Please specify a value for required option: apple_id");
		} finally {
			contentDelivery = new ContentDeliveryStub(0, tmp.resolve("contentdelivery"));
			contentDelivery.start();
		}

		String metadata = Files.readString(pkg.resolve("metadata.xml"));
		// The mode filled in the size, 5000, and the MD5 of Notes.ipa.
		assertTrue(metadata.contains("<size>5000</size>")
				&& metadata.contains("<checksum type=\"md5\">" + Program.hex("MD5", pkg.resolve("Notes.ipa")) + "</checksum>"), metadata);
	}

	/** A free port on the IPv6 loopback the connection service binds, within the range -CSPort accepts. */
	static int freeConnectionServicePort() throws IOException {
		Random random = new Random();
		for (int i = 0; i < 100; i++) {
			// nextInt(32,767 - 20,000 = 12,767) gives 0 to 12,766, so ports run from 20,000 to
			// 32,766.
			int port = 20_000 + random.nextInt(Short.MAX_VALUE - 20_000);
			// A successful bind on ::1 shows the port is free on the IPv6 loopback;
			// try-with-resources closes the socket before the port is returned, so the program can
			// bind it.
			try (ServerSocket socket = new ServerSocket()) {
				socket.bind(new InetSocketAddress(InetAddress.getByName("::1"), port));
				return port;
			} catch (IOException taken) {
				// try another
			}
		}
		throw new IOException("no free port");
	}

	/** One frame of the connection service's protocol: the request line, headers, blank line, payload and a NUL. */
	static String exchange(Socket socket, String request, String payload) throws IOException {
		OutputStream out = socket.getOutputStream();
		byte[] body = payload.getBytes(StandardCharsets.UTF_8);
		// With a payload, a content-length header gives its UTF-8 byte count, e.g.
		// "content-length:5\n" for five bytes; the last "\n" is the blank line ending the headers.
		String head = request + (body.length > 0 ? "content-length:" + body.length + "\n" : "") + "\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(body);
		// A single zero byte ends the frame; the reply is read up to the server's own zero byte.
		out.write(0);
		out.flush();
		InputStream in = socket.getInputStream();
		StringBuilder response = new StringBuilder();
		// b > 0 stops both on the terminating zero byte and at end of stream (-1).
		for (int b = in.read(); b > 0; b = in.read()) {
			response.append((char) b);
		}
		return response.toString();
	}

	static Socket connect(int port) throws Exception {
		// 600 tries with 100 ms pauses wait about 60 seconds for the program to start listening;
		// refused connections before then are expected.
		for (int i = 0; i < 600; i++) {
			try {
				return new Socket(InetAddress.getByName("::1"), port);
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IOException("the connection service did not listen on " + port);
	}

	@Test
	void csPortRunsTheConnectionServiceForAClientWhileTheProgramRuns() throws Exception {
		int port = freeConnectionServicePort();
		// The client runs on another thread because run blocks until the program exits; it records
		// each reply, or the exception text, so the assertions can show what happened.
		CompletableFuture<List<String>> client = CompletableFuture.supplyAsync(() -> {
			List<String> responses = new ArrayList<>();
			try {
				try (Socket socket = connect(port)) {
					// No auth-token here, so this first connection is expected to be refused with
					// UNAUTHORIZED.
					responses.add(exchange(socket, "CONNECT\nversion:1.0\n", ""));
				}
				try (Socket socket = connect(port)) {
					// The second connection gives the token passed as -CSAuthToken, then sends a
					// PERFORM frame with id 7 whose JSON payload asks for an echo logged by the
					// program.
					responses.add(exchange(socket, "CONNECT\nversion:1.0\nauth-token:s3cret\n", ""));
					responses.add(exchange(socket, "PERFORM\nid:7\n",
							"{\"command\":\"echo\",\"arguments\":{\"message\":\"hello from the client\",\"logLevel\":\"essential\"}}"));
				}
			} catch (Exception e) {
				responses.add(String.valueOf(e));
			}
			return responses;
		});

		// The sleep mode with -seconds 5 keeps the program alive while the client works.
		Program.Result result = run("-m", "sleep", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-seconds", "5",
				"-CSPort", String.valueOf(port), "-CSAuthToken", "s3cret");
		List<String> responses = client.get(1, TimeUnit.MINUTES);

		// The echoed message in the program's output shows the running program carried out the
		// PERFORM.
		assertSucceeds(result, "hello from the client", "Successfully performed the sleep operation.");
		assertEquals(3, responses.size(), responses + "\n" + result.output());
		assertTrue(responses.get(0).startsWith("ERROR\r\n") && responses.get(0).contains("UNAUTHORIZED"), responses.get(0));
		assertTrue(responses.get(1).startsWith("CONNECTED\r\n") && responses.get(1).contains("version:1.0"), responses.get(1));
		assertTrue(responses.get(2).startsWith("OK\r\n") && responses.get(2).contains("id:7"), responses.get(2));
	}
}
