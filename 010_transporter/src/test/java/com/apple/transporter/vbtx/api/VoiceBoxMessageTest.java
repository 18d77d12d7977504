package com.apple.transporter.vbtx.api;

import com.apple.transporter.core.digest.Checksum;
import com.apple.transporter.core.digest.ChecksumAlgorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The line protocol with the vbtx tool: each message wrapped in an object keyed by its type name. */
class VoiceBoxMessageTest {
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void downloadRequestCarriesKeyAndChecksumsUnderTheToolsNames() throws Exception {
        VbtxFileDownload file = new VbtxFileDownload();
        file.id = "book-1";
        file.fileName = "01.mp3";
        file.encryptionAlgorithm = "AES-128";
        file.encryptionKeyB64 = "a2V5";
        file.encryptedChecksum = new Checksum(ChecksumAlgorithm.MD5, "abc");
        VbtxDownloadRequest request = new VbtxDownloadRequest();
        request.id = "book";
        request.rootPath = "/tmp/x";
        request.downloads = List.of(file);

        JsonNode json = mapper.readTree(mapper.writeValueAsString(request)).get("DownloadRequest");

        assertEquals("/tmp/x", json.get("root_path").asText());
        JsonNode d = json.get("downloads").get(0);
        assertEquals("01.mp3", d.get("file_name").asText());
        assertEquals("a2V5", d.get("encryption_key_b64").asText());
        assertEquals("MD5", d.get("encryption_checksum").get("algorithm").asText());
        assertEquals("abc", d.get("encryption_checksum").get("value").asText());
    }

    @Test
    void aFailedFileInTheToolsResponseReadsAsAnError() throws Exception {
        String line = "{\"DownloadResponse\":{\"request_id\":\"book\",\"duration_secs\":0.5,\"file_statuses\":["
                + "{\"id\":\"book-1\",\"status\":\"ERROR\",\"statistic\":{\"bytes_transferred\":0,\"bytes_lost\":48},"
                + "\"error_messages\":[\"plaintext checksum mismatch\"]}]}}";

        VoiceBoxMessage message = mapper.readValue(line, VoiceBoxMessage.class);

        VbtxDownloadResponse response = assertInstanceOf(VbtxDownloadResponse.class, message);
        assertEquals("book", response.requestId);
        VbtxFileStatus status = response.fileStatuses.get(0);
        assertTrue(status.hasErrors());
        assertFalse(status.isOk());
        assertEquals(48L, status.statistic.bytesLost);
    }
}
