package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * upload -f PACKAGE -t Aspera (throttle -k, which the transport requires): the Aspera tool bundle of
 * this platform gives the support service its ascp (the stand-in, checked with ascp -A), and the FASP
 * manager stand-in PUTs each file to the stand-in service's Aspera pod with the key and passphrase the
 * transport decrypted. Uses the servers, package and checks of UploadTest.
 */
class AsperaUploadTest {
	@TempDir
	Path tmp;
	final UploadTest upload = new UploadTest();

	@BeforeEach
	void startServers() throws Exception {
		// UploadTest is created by hand, so JUnit does not inject its temporary folder. This class
		// hands over its own before the servers start.
		upload.tmp = tmp;
		upload.startServers();
	}

	@AfterEach
	void stopServers() {
		upload.stopServers();
	}

	@Test
	void uploadDeliversTheFilesByteForByte() throws Exception {
		Path pkg = upload.albumPackage("ALBUM-ASPERA");
		// The received files are compared with this copy, taken before the upload runs.
		Path sent = UploadTest.copyOf(pkg, tmp.resolve("sent"));

		// The transport needs a throttle, so -k is always given.
		Program.Result result = upload.upload(pkg, "-t", "Aspera", "-k", "100000");

		assertEquals(0, result.exitCode(), result.output());
		upload.assertReceived(sent, "ALBUM-ASPERA", result.output());
		// The tool bundle was unpacked under the config home, and ascp is runnable there.
		assertTrue(Files.isExecutable(upload.program.configHome().resolve("aspera/bin/linux64/ascp")), result.output());
	}

	@Test
	void withoutAscpTheUploadFailsSuggestingAnotherTransport() throws Exception {
		// An override folder is used as it is: nothing is extracted into it, so there is no ascp to run.
		Files.createDirectories(upload.program.configHome().resolve("override/aspera"));
		Path pkg = upload.albumPackage("ALBUM-NO-ASCP");

		Program.Result result = upload.upload(pkg, "-t", "Aspera", "-k", "100000");

		assertNotEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("Could not execute the Aspera binary. Please try another transport."), result.output());
		// Nothing arrived in the provider's package folder on the service.
		assertFalse(Files.exists(upload.data.resolve("packages/AcmeRecords/ALBUM-NO-ASCP.itmsp")), result.output());
	}
}
