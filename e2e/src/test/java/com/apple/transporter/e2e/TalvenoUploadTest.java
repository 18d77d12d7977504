package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * upload -f PACKAGE -t Talveno / TalvenoTCP (throttle -k, which these transports require): the
 * transport decrypts the pod's certificate and token, and the transfer engine stand-in PUTs each
 * file to the stand-in service's Talveno pod. Uses the servers, package and checks of UploadTest.
 */
class TalvenoUploadTest {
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

	@ParameterizedTest
	@ValueSource(strings = { "Talveno", "TalvenoTCP" })
	void uploadDeliversTheFilesByteForByte(String transport) throws Exception {
		// Each transport gets its own vendor id, so its package and received files are kept apart.
		String vendorId = "ALBUM-" + transport.toUpperCase();
		Path pkg = upload.albumPackage(vendorId);
		// This copy is taken before the upload and is what the received files are compared with.
		Path sent = UploadTest.copyOf(pkg, tmp.resolve("sent"));

		// Both transports require the -k throttle.
		Program.Result result = upload.upload(pkg, "-t", transport, "-k", "1000000");

		assertEquals(0, result.exitCode(), result.output());
		upload.assertReceived(sent, vendorId, result.output());
	}
}
