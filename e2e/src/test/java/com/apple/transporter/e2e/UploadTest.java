/*
 * Builds album packages, runs the program's upload mode against a ContentDeliveryStub and compares
 * what the stub kept with what was sent. startServers copies the sample data into a per-test data
 * folder, starts the stub on a free port and creates the Program. upload then passes the stub's
 * port, plain http and fixed credentials. TalvenoUploadTest and TransportToolsTest reuse an
 * instance by setting tmp and calling startServers and stopServers themselves, because JUnit fills
 * @TempDir only in the class it runs. Tests snapshot a package with copyOf before uploading,
 * because a DirectSANMove upload or a success folder moves the original away.
 */
package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.contentdelivery.ContentDeliveryStub;

/**
 * upload -f PACKAGE over the HTTP transport (parts PUT to the stand-in's object store, reservations
 * committed through JSON-RPC) and the DirectSANMove transport (the package folder renamed into the
 * stand-in's transport area): the service keeps what arrived under packages/PROVIDER/VENDOR_ID.itmsp.
 */
class UploadTest {
	/**
	 * The contentdelivery.sample system property overrides the default, which is relative to the
	 * working directory.
	 */
	static final Path SAMPLE_DATA = Path.of(System.getProperty("contentdelivery.sample", "../stubs/contentdelivery/sample-data"));

	@TempDir
	Path tmp;
	Path data;
	ContentDeliveryStub contentDelivery;
	Program program;

	@BeforeEach
	void startServers() throws Exception {
		// The stub writes the files it keeps here, such as uploads.json and packages/, so each
		// test starts from a fresh copy.
		data = Files.createDirectories(tmp.resolve("contentdelivery"));
		try (Stream<Path> files = Files.list(SAMPLE_DATA)) {
			// Files.list is not recursive, and the filter also skips directories, so only the
			// top-level sample files are copied.
			for (Path f : files.filter(Files::isRegularFile).toList()) {
				Files.copy(f, data.resolve(f.getFileName()));
			}
		}
		// Port 0 makes HttpServer bind a free port, and contentDelivery.port() reports the real
		// port to upload.
		contentDelivery = new ContentDeliveryStub(0, data);
		contentDelivery.start();
		program = new Program(Files.createDirectories(tmp.resolve("home")), Program.REPOSITORY);
	}

	@AfterEach
	void stopServers() {
		// The program is closed before the stub stops serving.
		program.close();
		contentDelivery.stop();
	}

	Program.Result upload(Path pkg, String... more) throws Exception {
		List<String> args = new ArrayList<>(List.of("-DDataCenter.port=" + contentDelivery.port(), "-DDataCenter.scheme=http",
				"-m", "upload", "-u", "ann@example.com", "-p", "secret1", "-f", pkg.toString()));
		// Extra arguments follow -f, for example "-t", "HTTP" or "-success", DIR.
		args.addAll(List.of(more));
		return program.run(args.toArray(String[]::new));
	}

	/**
	 * An album package: a 12 MB track (three parts of the object store), a second file and metadata.xml
	 * naming both. The files have types the service does not ask the program to describe (no media
	 * describer is involved in these transport jobs).
	 */
	Path albumPackage(String vendorId) throws Exception {
		Path pkg = Files.createDirectories(tmp.resolve("packages").resolve(vendorId + ".itmsp"));
		// With 5,242,880-byte parts, 12,000,000 bytes gives three parts: 5,242,880, 5,242,880 and
		// 1,514,240.
		byte[] track = bytes(12_000_000, 1);
		byte[] cover = bytes(4_321, 2);
		Files.write(pkg.resolve("track1.bin"), track);
		Files.write(pkg.resolve("booklet.dat"), cover);
		// The vendor id fills the album and, with -T1, the track. The sizes and MD5 digests are
		// taken from the files just written, so the metadata matches their contents.
		Files.writeString(pkg.resolve("metadata.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<package xmlns="http://apple.com/itunes/importer" version="music5.3">
				    <provider>AcmeRecords</provider>
				    <album>
				        <vendor_id>%s</vendor_id>
				        <title>Sample Album</title>
				        <artwork_files><file><file_name>booklet.dat</file_name><size>%d</size><checksum type="md5">%s</checksum></file></artwork_files>
				        <tracks><track><vendor_id>%s-T1</vendor_id>
				            <audio_file><file_name>track1.bin</file_name><size>%d</size><checksum type="md5">%s</checksum></audio_file>
				        </track></tracks>
				    </album>
				</package>
				""".formatted(vendorId, cover.length, Program.hex("MD5", pkg.resolve("booklet.dat")), vendorId, track.length,
				Program.hex("MD5", pkg.resolve("track1.bin"))));
		return pkg;
	}

	/**
	 * A fixed seed makes java.util.Random produce the same bytes on every run.
	 */
	static byte[] bytes(int size, long seed) {
		byte[] b = new byte[size];
		new Random(seed).nextBytes(b);
		return b;
	}

	/** A copy of the package's files, taken before the upload (DirectSANMove moves the folder away). */
	static Path copyOf(Path pkg, Path target) throws Exception {
		Files.createDirectories(target);
		try (Stream<Path> files = Files.list(pkg)) {
			for (Path f : files.toList()) {
				// Files.copy throws if the target file already exists, so each target folder must
				// be new.
				Files.copy(f, target.resolve(f.getFileName()));
			}
		}
		return target;
	}

	/** The package the service received for the vendor id has exactly the sent files, byte for byte. */
	void assertReceived(Path sent, String vendorId, String output) throws Exception {
		// AcmeRecords is the provider named in albumPackage's metadata.
		Path received = data.resolve("packages/AcmeRecords").resolve(vendorId + ".itmsp");
		assertTrue(Files.isDirectory(received), output);
		try (Stream<Path> files = Files.list(sent)) {
			// Only the files that were sent are compared; extra files in the received folder are
			// not checked, and a missing one fails on the read.
			for (Path f : files.toList()) {
				assertArrayEquals(Files.readAllBytes(f), Files.readAllBytes(received.resolve(f.getFileName())), f + "\n" + output);
			}
		}
	}

	@Test
	void uploadOverHttpDeliversTheFilesByteForByte() throws Exception {
		Path pkg = albumPackage("ALBUM-HTTP");
		Path sent = copyOf(pkg, tmp.resolve("sent"));

		Program.Result result = upload(pkg, "-t", "HTTP");

		assertEquals(0, result.exitCode(), result.output());
		assertReceived(sent, "ALBUM-HTTP", result.output());
		// HTTP leaves the folder in place, unlike DirectSANMove in the next test.
		assertTrue(Files.isDirectory(pkg), "HTTP leaves the package where it was");
		assertTrue(result.output().contains("The package: " + pkg + " has been successfully uploaded."), result.output());
	}

	@Test
	void uploadByDirectSANMoveMovesThePackageIntoTheTransportArea() throws Exception {
		Path pkg = albumPackage("ALBUM-SAN");
		Path sent = copyOf(pkg, tmp.resolve("sent"));

		Program.Result result = upload(pkg, "-t", "DirectSANMove");

		assertEquals(0, result.exitCode(), result.output());
		assertReceived(sent, "ALBUM-SAN", result.output());
		assertFalse(Files.exists(pkg), "the package folder was moved, not copied");
	}

	@Test
	void withoutTransportTheServicesChoiceIsUsedAndSuccessMovesThePackage() throws Exception {
		Path pkg = albumPackage("ALBUM-AUTO");
		Path sent = copyOf(pkg, tmp.resolve("sent"));
		Path success = Files.createDirectories(tmp.resolve("done"));

		Program.Result result = upload(pkg, "-success", success.toString());

		assertEquals(0, result.exitCode(), result.output());
		assertReceived(sent, "ALBUM-AUTO", result.output());
		// Without -t, the transport the service chooses is used, and on success the whole package
		// folder ends up under the -success folder.
		assertTrue(Files.isRegularFile(success.resolve("ALBUM-AUTO.itmsp/metadata.xml")), result.output());
		assertFalse(Files.exists(pkg), result.output());
	}

	@Test
	void aPackageWithoutMetadataIsRefused() throws Exception {
		// With no metadata.xml, the run must fail before anything reaches the service.
		Path pkg = Files.createDirectories(tmp.resolve("empty.itmsp"));
		Files.write(pkg.resolve("track1.bin"), bytes(100, 3));

		Program.Result result = upload(pkg, "-t", "HTTP");

		assertNotEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("metadata.xml"), result.output());
		// The packages folder is absent because the service received nothing.
		assertFalse(Files.exists(data.resolve("packages")), result.output());
	}

	/** -delete only concerns packages that succeed: a failed one still goes to the -failure folder. */
	@Test
	void withDeleteAFailedPackageIsStillMovedToTheFailureFolder() throws Exception {
		Path pkg = Files.createDirectories(tmp.resolve("empty.itmsp"));
		Files.write(pkg.resolve("track1.bin"), bytes(100, 3));
		Path failed = Files.createDirectories(tmp.resolve("failed"));

		Program.Result result = upload(pkg, "-t", "HTTP", "-delete", "-failure", failed.toString());

		assertNotEquals(0, result.exitCode(), result.output());
		// The failed package still lands in the -failure folder even though -delete was given.
		assertTrue(Files.isRegularFile(failed.resolve("empty.itmsp/track1.bin")), result.output());
		assertFalse(Files.exists(pkg), result.output());
	}
}
