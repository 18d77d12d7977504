/*
 * Tests that validate throws RequestValidationException when a request is not valid. Its error
 * list holds the problems found in order, and the first test shows it does not stop at the first
 * one. Each test checks the exact list of messages.
 */
package com.apple.transporter.corella.api;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RequestValidationTest {

    @Test
    void everyProblemOfAnAssetListRequestIsReportedAtOnce() {
        GetAssetListRequest request = new GetAssetListRequest();
        // No asset type is set, and the end date falls a month before the start date, so two
        // problems are expected.
        request.startDate = OffsetDateTime.parse("2024-05-01T00:00Z");
        request.endDate = OffsetDateTime.parse("2024-04-01T00:00Z");

        RequestValidationException ex = assertThrows(RequestValidationException.class, request::validate);

        // assertEquals compares the lists in order, so the asset type message must come before the
        // date message.
        assertEquals(List.of("The asset type was not provided.", "The end date is before the start date."), ex.getErrors());
    }

    @Test
    void aRetrieveRequestTakesVendorOrPublicIdentifiersNotBoth() {
        RetrieveAssetRequest request = new RetrieveAssetRequest();
        request.assetType = AssetType.AUDIOBOOK;
        request.destinationPath = Path.of("/tmp/books");
        request.vendorIdentifiers = Set.of("BOOK-001");
        // The asset type and destination path are filled in, so the only error expected is about
        // both identifier sets having values.
        request.publicIdentifiers = Set.of("1500000001");

        RequestValidationException ex = assertThrows(RequestValidationException.class, request::validate);

        assertEquals(List.of("Both vendor identifiers and public identifiers have values, provide only one."), ex.getErrors());
    }
}
