/*
 * Checks that computeVendorId keeps the text after the first colon of a manifest id, keeps any
 * later colons, and returns an id without a colon unchanged.
 */
package com.apple.transporter.corella.internal.impl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AudiobookDownloaderTest {

    @Test
    void theVendorIdIsWhatFollowsTheFirstColonOfTheManifestId() {
        assertEquals("BOOK-001", AudiobookDownloader.computeVendorId("urn:BOOK-001"));
        assertEquals("b:c", AudiobookDownloader.computeVendorId("a:b:c"));
        assertEquals("xyz", AudiobookDownloader.computeVendorId("xyz"));
    }
}
