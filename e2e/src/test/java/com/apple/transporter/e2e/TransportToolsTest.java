package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * transferTest -t HTTP (refused by the mode) and -t Talveno, speedCheck over HTTP and the resume of an HTTP upload
 * cut off midway, against the content-delivery stand-in of {@link UploadTest}.
 */
class TransportToolsTest {
	@TempDir
	Path tmp;
	final UploadTest upload = new UploadTest();

	@BeforeEach
	void startServers() throws Exception {
		upload.tmp = tmp;
		upload.startServers();
	}

	@AfterEach
	void stopServers() {
		upload.stopServers();
	}

	Program.Result run(String mode, String... more) throws Exception {
		return upload.program.run(Stream.concat(Stream.of("-DDataCenter.port=" + upload.contentDelivery.port(),
				"-DDataCenter.scheme=http", "-m", mode, "-u", "ann@example.com", "-p", "secret1"), Stream.of(more)).toArray(String[]::new));
	}

	@Test
	void transferTestRefusesTheHttpTransport() throws Exception {
		Program.Result result = run("transferTest", "-t", "HTTP");

		assertNotEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("transferTest mode is not supported for the HTTP transport."), result.output());
	}

	/** The generated package's asset is a named pipe of the size asked for; the stand-in records what arrived. */
	@Test
	void transferTestOverTalvenoSendsTheGeneratedPackage() throws Exception {
		Program.Result result = run("transferTest", "-t", "Talveno", "-k", "1000000", "-size", "3M", "-s", "AcmeRecords");

		assertEquals(0, result.exitCode(), result.output());
		JsonNode test = new ObjectMapper().readTree(upload.data.resolve("uploads.json").toFile()).get(0);
		assertEquals("Test transfer received", test.path("state").asText(), test + "\n" + result.output());
		long bytes = test.path("bytes").asLong();
		assertTrue(bytes > 3 * 1024 * 1024 && bytes < 3 * 1024 * 1024 + 10_000, test.toString());
	}

	@Test
	void speedCheckUploadsATestFileAndWritesItsReport() throws Exception {
		// traceroute.host.objectStore keeps the trace on this machine.
		Program.Result result = run("speedCheck", "-s", "AcmeRecords", "-t", "HTTP", "-size", "6MB",
				"-f", tmp.resolve("speed.bin").toString(), "-Dtraceroute.host.objectStore=127.0.0.1");

		assertEquals(0, result.exitCode(), result.output());
		Matcher m = Pattern.compile("Output file is located at: (\\S+\\.zip)").matcher(result.output());
		assertTrue(m.find(), result.output());
		Path report = Path.of(m.group(1));
		try (ZipFile zip = new ZipFile(report.toFile())) {
			String runs = new String(zip.getInputStream(zip.getEntry("speed-checks.json")).readAllBytes());
			assertTrue(runs.contains("HTTP-1"), runs);
			assertNotNull(zip.getEntry("traceroute/traceroute-127.0.0.1.txt"), result.output());
		} finally {
			Files.deleteIfExists(report);
		}
	}

	/** A test file smaller than one write block is generated at exactly the size asked for. */
	@Test
	void speedCheckGeneratesASmallTestFileOfTheSizeAskedFor() throws Exception {
		Path testFile = tmp.resolve("small.bin");
		Program.Result result = run("speedCheck", "-s", "AcmeRecords", "-t", "HTTP", "-size", "5000",
				"-f", testFile.toString(), "-Dtraceroute.host.objectStore=127.0.0.1");

		assertEquals(0, result.exitCode(), result.output());
		assertEquals(5000, Files.size(testFile), result.output());
		Matcher m = Pattern.compile("Output file is located at: (\\S+\\.zip)").matcher(result.output());
		if (m.find()) {
			Files.deleteIfExists(Path.of(m.group(1)));
		}
	}

	/** Part 2 of the track is held until the program is killed; the rerun sends only that part. */
	@Test
	void anUploadCutOffMidwayResumesWithTheMissingPartsOnly() throws Exception {
		Path pkg = upload.albumPackage("ALBUM-RESUME");
		upload.contentDelivery.holdPart(2);
		CompletableFuture<Program.Result> first = CompletableFuture.supplyAsync(() -> {
			try {
				return upload.upload(pkg, "-t", "HTTP");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Path incoming = upload.data.resolve("incoming");
		for (int i = 0; i < 600 && partsStored(incoming) < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, partsStored(incoming), "parts 1 and 3 of the track arrived");
		// Part 2 stays held: give the program the time to record the answers of parts 1 and 3 before it is cut off.
		Thread.sleep(3000);
		ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("launcher.jar"))
				.forEach(ProcessHandle::destroyForcibly);
		assertNotEquals(0, first.get().exitCode());
		upload.contentDelivery.holdPart(0);

		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		Program.Result result;
		try {
			result = upload.upload(pkg, "-t", "HTTP");
		} finally {
			System.setOut(out);
		}

		assertEquals(0, result.exitCode(), result.output());
		List<String> puts = log.toString().lines().filter(l -> l.contains(" PUT /objectstore/") && !l.contains("diagnostic")).toList();
		assertEquals(1, puts.size(), log.toString());
		assertTrue(puts.get(0).contains("/2 (track1.bin, 5242880 bytes)"), log.toString());
		upload.assertReceived(pkg, "ALBUM-RESUME", result.output());
	}

	/** The most parts the stand-in keeps for one reservation so far (incoming/PACKAGE/parts/RESERVATION/N). */
	static long partsStored(Path incoming) throws Exception {
		if (!Files.isDirectory(incoming)) {
			return 0;
		}
		try (Stream<Path> files = Files.walk(incoming)) {
			return files.filter(f -> f.getFileName().toString().matches("\\d+") && f.getParent().getParent().getFileName().toString().equals("parts"))
					.collect(Collectors.groupingBy(Path::getParent, Collectors.counting())).values().stream().mapToLong(Long::longValue).max().orElse(0);
		} catch (java.io.UncheckedIOException e) {
			return 0; // a part being renamed into place while the folder is walked
		}
	}
}
