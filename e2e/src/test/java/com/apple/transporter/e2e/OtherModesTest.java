package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.contentdelivery.ContentDeliveryStub;

/**
 * The main bundle's other service modes (lookups, artists, tickets, reports, encoding-house users, artist
 * binding, schemas, sleep, diagnostic) against the content-delivery stand-in, one stand-in and one
 * program home for the class.
 */
class OtherModesTest {
	@TempDir
	static Path tmp;
	static Path data;
	static ContentDeliveryStub contentDelivery;
	static Program program;

	@BeforeAll
	static void startServers() throws Exception {
		data = copySampleData(tmp.resolve("contentdelivery"));
		contentDelivery = new ContentDeliveryStub(0, data);
		contentDelivery.start();
		program = new Program(Files.createDirectories(tmp.resolve("home")), Program.REPOSITORY);
	}

	@AfterAll
	static void stopServers() {
		program.close();
		contentDelivery.stop();
	}

	/** The stand-in's sample data folder (with its schemas) copied to {@code target}. */
	static Path copySampleData(Path target) throws Exception {
		try (Stream<Path> files = Files.walk(MainBundleJobsTest.SAMPLE_DATA)) {
			for (Path f : files.toList()) {
				Path to = target.resolve(MainBundleJobsTest.SAMPLE_DATA.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to);
				}
			}
		}
		return target;
	}

	static Program.Result run(String... args) throws Exception {
		return run(program, contentDelivery, args);
	}

	static Program.Result run(Program program, ContentDeliveryStub contentDelivery, String... args) throws Exception {
		List<String> all = new ArrayList<>(List.of("-DDataCenter.port=" + contentDelivery.port(), "-DDataCenter.scheme=http"));
		all.addAll(List.of(args));
		return program.run(all.toArray(String[]::new));
	}

	static void assertSucceeds(Program.Result result, String... texts) {
		assertEquals(0, result.exitCode(), result.output());
		for (String text : texts) {
			assertTrue(result.output().contains(text), text + "\n" + result.output());
		}
	}

	static void assertFails(Program.Result result, String... texts) {
		assertNotEquals(0, result.exitCode(), result.output());
		for (String text : texts) {
			assertTrue(result.output().contains(text), text + "\n" + result.output());
		}
	}

	@Test
	void lookupVideoPrintsTheVideoAndReportsAnUnknownVendorId() throws Exception {
		assertSucceeds(run("-m", "lookupVideo", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-vendor_id", "V2"),
				"Title:\tSecond Wind", "Type:\ttv", "Air Date:\t2024-03-01");
		assertFails(run("-m", "lookupVideo", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-vendor_id", "NOPE"),
				"No item with the vendor id 'NOPE'");
	}

	@Test
	void createArtistAddsAnArtistLookupArtistFindsAndADuplicateNeedsTheToken() throws Exception {
		assertSucceeds(run("-m", "createArtist", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-n", "Night Owls",
				"-nativeLocale", "en-US"), "Artist created:", "Night Owls");
		assertSucceeds(run("-m", "lookupArtist", "-u", "ann@example.com", "-p", "secret1", "-n", "Night Owls"), "Artist listing:", "Night Owls");
		assertFails(run("-m", "createArtist", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-n", "The Lanterns",
				"-nativeLocale", "en-US"), "Artist not created, to force the artist to be created use the option -forceCreateToken",
				"2000000001");
		assertFails(run("-m", "lookupArtist", "-u", "ann@example.com", "-p", "secret1", "-apple_id", "99"), "Artist not found.");
	}

	@Test
	void softwareProviderModesListTheApplicationsAndCheckTheProvider() throws Exception {
		assertSucceeds(run("-m", "lookupPurpleSoftwareVersions", "-u", "gil@example.com", "-p", "secret3"),
				"Gamma Notes\t\t3000000001", "bundleId\t\tcom.example.notes");
		assertSucceeds(run("-m", "authenticatePurpleProvider", "-u", "gil@example.com", "-p", "secret3", "-s", "GammaApps"),
				"Provider short name: GammaApps");
		assertFails(run("-m", "authenticatePurpleProvider", "-u", "gil@example.com", "-p", "secret3", "-s", "AcmeRecords"),
				"The provider 'AcmeRecords' is not associated with your account.");
	}

	@Test
	void createMetadataTicketOpensATicketThatQueryTicketsLists() throws Exception {
		assertSucceeds(run("-m", "createMetadataTicket", "-u", "ann@example.com", "-p", "secret1", "-vendor_id", "V1",
				"-note", "The title is misspelled", "-trackTitle", "1:First Lights"), "Metadata ticket was successfully created.");
		assertSucceeds(run("-m", "queryTickets", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-vendor_id", "V1"),
				"vendor_id=\"V1\"", "The title is misspelled", "1:First Lights");
		assertFails(run("-m", "createMetadataTicket", "-u", "ann@example.com", "-p", "secret1", "-vendor_id", "V1"),
				"Please specify a value for required option: note");
	}

	@Test
	void requestReportWritesTheReportThatListReportsThenShows() throws Exception {
		Path destination = Files.createDirectories(tmp.resolve("reports"));

		assertSucceeds(run("-m", "listReportTypes", "-u", "ann@example.com", "-p", "secret1"), "Available Report Types:", "Items");
		assertSucceeds(run("-m", "requestReport", "-u", "ann@example.com", "-p", "secret1", "-type", "Items", "-destination",
				destination.toString()), "Report download success");
		assertSucceeds(run("-m", "listReports", "-u", "ann@example.com", "-p", "secret1"), "Report Listing:", "Items", "Available");
		assertFails(run("-m", "requestReport", "-u", "ann@example.com", "-p", "secret1", "-type", "Bogus", "-destination",
				destination.toString()), "Unknown report type 'Bogus'");

		String report = Files.readString(destination.resolve("Items_AcmeRecords_all.csv"));
		assertTrue(report.contains("V1,1000000001,video,First Light") && report.contains("V2,1000000002"), report);
	}

	@Test
	void encodingHouseUsersAreAddedListedAndDeleted() throws Exception {
		assertSucceeds(run("-m", "encodingHouseUserAdd", "-email", "eve@example.com", "-encodingHouse", "AcmeRecords"),
				"New encoding house user request was successful.");
		assertSucceeds(run("-m", "encodingHouseUserList", "-u", "ann@example.com", "-p", "secret1", "-includeInactive", "true"),
				"<user email=\"eve@example.com\" state=\"Pending\"");
		assertSucceeds(run("-m", "encodingHouseUserDelete", "-u", "ann@example.com", "-p", "secret1", "-email", "eve@example.com"),
				"Encoding house user was successfully deleted.");
		assertFails(run("-m", "encodingHouseUserDelete", "-u", "ann@example.com", "-p", "secret1", "-email", "eve@example.com"),
				"The encoding house AcmeRecords has no user eve@example.com.");
	}

	@Test
	void pingArtistRequestSendsTheRequestXml() throws Exception {
		Path request = tmp.resolve("activation.xml");
		Files.writeString(request, """
				<?xml version="1.0" encoding="UTF-8"?>
				<artist_activation_request>
				  <artist_apple_id>2000000001</artist_apple_id>
				  <email>manager@example.com</email>
				</artist_activation_request>
				""");

		assertSucceeds(run("-m", "pingArtistRequest", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-requestXML",
				request.toString()), "Request status: Pending", "Requested by  : ann@example.com", "Request email : manager@example.com");
		assertFails(run("-m", "pingArtistRequest", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-requestXML",
				tmp.resolve("missing.xml").toString()), "requestXML parameter must specify an existing XML file.");
	}

	@Test
	void generateSchemaWritesTheSchemaToTheDestination() throws Exception {
		Path destination = Files.createDirectories(tmp.resolve("schemas"));

		assertSucceeds(run("-m", "generateSchema", "-u", "ann@example.com", "-p", "secret1", "-schema", "film1.0", "-schemaType",
				"strict", "-destination", destination.toString()), "Writing schema to file");
		assertFails(run("-m", "generateSchema", "-u", "ann@example.com", "-p", "secret1", "-schema", "film9", "-schemaType", "strict",
				"-destination", destination.toString()), "The schema 'film9-strict' does not exist");

		assertArrayEquals(Files.readAllBytes(data.resolve("schemas/film1.0-strict.rng")),
				Files.readAllBytes(destination.resolve("film1.0-strict.rng")));
	}

	@Test
	void sleepWaitsTheGivenSecondsOnTheService() throws Exception {
		long start = System.nanoTime();
		Program.Result slept = run("-m", "sleep", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-seconds", "3");
		long millis = (System.nanoTime() - start) / 1_000_000;

		assertSucceeds(slept, "Successfully performed the sleep operation.");
		assertTrue(millis >= 3000, millis + " ms");
		assertFails(run("-m", "sleep", "-u", "ann@example.com", "-p", "secret1", "-s", "AcmeRecords", "-seconds", "abc"),
				"Please specify a valid value for option: seconds");
	}

	@Test
	void diagnosticTestsTheServiceWithAndWithoutAnAccount() throws Exception {
		assertSucceeds(run("-m", "diagnostic", "-u", "ann@example.com", "-p", "secret1", "-t", "HTTP"),
				"TEST RESULT: The web service test succeeded.", "TEST RESULT: The authentication test succeeded.",
				"TEST RESULT: The transport test succeeded for transport: HTTP.");
		assertSucceeds(run("-m", "diagnostic"), "Please use diagnostic mode with a username and password",
				"TEST RESULT: The web service test succeeded.");
		assertFails(run("-m", "diagnostic", "-u", "ann@example.com", "-p", "secret1", "-t", "Bogus"), "Unknown transport specified: Bogus");
	}
}
