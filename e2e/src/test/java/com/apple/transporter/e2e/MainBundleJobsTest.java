package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.contentdelivery.ContentDeliveryStub;

/**
 * Authentication (password, API key, a wrong password), provider, lookupMetadata, status and statusAll
 * against the content-delivery stand-in, reached through the data-center settings.
 */
class MainBundleJobsTest {
	static final Path SAMPLE_DATA = Path.of(System.getProperty("contentdelivery.sample", "../stubs/contentdelivery/sample-data"));

	@TempDir
	Path tmp;
	Path data;
	ContentDeliveryStub contentDelivery;
	Program program;

	@BeforeEach
	void startServers() throws Exception {
		data = Files.createDirectories(tmp.resolve("contentdelivery"));
		try (Stream<Path> files = Files.list(SAMPLE_DATA)) {
			for (Path f : files.filter(Files::isRegularFile).toList()) {
				Files.copy(f, data.resolve(f.getFileName()));
			}
		}
		// one upload of V1 with its history, as the service records it
		Files.writeString(data.resolve("uploads.json"), """
				[ { "provider" : "AcmeRecords", "vendorId" : "V1", "appleId" : "1000000001", "packageName" : "V1.itmsp",
				    "transport" : "HTTP", "bytes" : 1234, "created" : "2024-02-01T10:00:00Z", "state" : "Received",
				    "history" : [ { "date" : "2024-02-01T10:00:00Z", "state" : "Reserved", "stateId" : 1 },
				                  { "date" : "2024-02-01T10:05:00Z", "state" : "Received", "stateId" : 3 } ] } ]
				""");
		contentDelivery = new ContentDeliveryStub(0, data);
		contentDelivery.start();
		program = new Program(Files.createDirectories(tmp.resolve("home")), Program.REPOSITORY);
	}

	@AfterEach
	void stopServers() {
		program.close();
		contentDelivery.stop();
	}

	Program.Result run(String... args) throws Exception {
		List<String> all = new ArrayList<>(List.of("-DDataCenter.port=" + contentDelivery.port(), "-DDataCenter.scheme=http"));
		all.addAll(List.of(args));
		return program.run(all.toArray(String[]::new));
	}

	@Test
	void providerListsTheProvidersOfTheAccount() throws Exception {
		Program.Result result = run("-m", "provider", "-u", "bob@example.com", "-p", "secret2");

		assertEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("Acme Records Inc.") && result.output().contains("AcmeRecords"), result.output());
		assertTrue(result.output().contains("Beta Films") && result.output().contains("BetaFilms"), result.output());
	}

	@Test
	void aWrongPasswordIsRefusedWithTheServicesMessage() throws Exception {
		Program.Result result = run("-m", "provider", "-u", "ann@example.com", "-p", "not-the-password");

		assertNotEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("Your username or password is incorrect"), result.output());
	}

	@Test
	void anApiKeySignsTheTokenTheServiceChecks() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = generator.generateKeyPair();
		Path keys = Files.createDirectories(program.home.resolve("private_keys"));
		Files.writeString(keys.resolve("AuthKey_TESTKEY42.p8"), "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
		Files.writeString(data.resolve("apikeys.json"), """
				[ { "keyId" : "TESTKEY42", "issuerId" : "6a9b1c2d-0000-4000-8000-000000000042", "providers" : [ "AcmeRecords" ],
				    "publicKey" : "-----BEGIN PUBLIC KEY-----\\n%s\\n-----END PUBLIC KEY-----" } ]
				""".formatted(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())));

		Program.Result result = run("-m", "provider", "-apiKey", "TESTKEY42", "-apiIssuer", "6a9b1c2d-0000-4000-8000-000000000042");
		Program.Result wrongIssuer = run("-m", "provider", "-apiKey", "TESTKEY42", "-apiIssuer", "someone-else");

		assertEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("Acme Records Inc."), result.output());
		assertNotEquals(0, wrongIssuer.exitCode(), wrongIssuer.output());
		assertTrue(wrongIssuer.output().contains("issuer does not match"), wrongIssuer.output());
	}

	@Test
	void anApiIssuerWithoutApiKeyIsRefused() throws Exception {
		Program.Result result = run("-m", "provider", "-apiIssuer", "6a9b1c2d-0000-4000-8000-000000000042");

		assertNotEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("The -apiIssuer option also requires the -apiKey option."), result.output());
	}

	@Test
	void lookupMetadataWritesTheItemsMetadataIntoAStubPackage() throws Exception {
		Path destination = Files.createDirectories(tmp.resolve("out"));

		Program.Result result = run("-m", "lookupMetadata", "-u", "ann@example.com", "-p", "secret1", "-vendor_id", "V1",
				"-destination", destination.toString());

		assertEquals(0, result.exitCode(), result.output());
		String metadata = Files.readString(destination.resolve("V1.itmsp/metadata.xml"));
		assertTrue(metadata.contains("<vendor_id>V1</vendor_id>") && metadata.contains("First Light"), metadata);
	}

	@Test
	void statusShowsTheLastUploadAndStatusAllItsHistory() throws Exception {
		Program.Result status = run("-m", "status", "-u", "ann@example.com", "-p", "secret1", "-vendor_id", "V1");
		Program.Result all = run("-m", "statusAll", "-u", "ann@example.com", "-p", "secret1", "-vendor_ids", "V1,V2");

		assertEquals(0, status.exitCode(), status.output());
		assertTrue(status.output().contains("Upload status for vendor id V1"), status.output());
		assertEquals(0, all.exitCode(), all.output());
		assertTrue(all.output().contains("Reserved") && all.output().contains("Received"), all.output());
		assertTrue(all.output().contains("Upload status for vendor id V2") && all.output().contains("No upload was received"), all.output());
	}

	@Test
	void statusOfAnUnknownVendorIdReportsTheServicesError() throws Exception {
		Program.Result result = run("-m", "status", "-u", "ann@example.com", "-p", "secret1", "-vendor_id", "NOPE");

		assertNotEquals(0, result.exitCode(), result.output());
		assertTrue(result.output().contains("No item with the vendor id 'NOPE'"), result.output());
	}
}
