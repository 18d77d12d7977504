/*
 * Parses a BuildDeliveryFile from JSON shaped like a service reply and checks that
 * BuildDeliveryFileHttpReservation turns its upload operations into HttpOperations for an 11-byte
 * file. The mapper ignores unknown properties, so fields the model lacks do not fail the parse.
 */
package com.apple.transporter.software.builds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFile;
import com.apple.transporter.transport.http.api.HttpOperation;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The parts of a build delivery file come from the upload operations the service gave it.
 */
class BuildDeliveryFileHttpReservationTest {

    @TempDir
    Path dir;

    @Test
    void eachUsableOperationIsOnePartOfTheFile() throws Exception {
        // The three operations cover bytes 0–4, 4–8 and 8–11. The second has no url, and the test
        // expects it to be dropped, leaving only parts 1 and 3.
        BuildDeliveryFile file = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue("""
                        {"type":"buildDeliveryFiles","id":"F1","attributes":{"fileName":"App.ipa","uploadOperations":[
                          {"method":"PUT","url":"http://127.0.0.1:1/parts/F1/1","offset":0,"length":4,"partNumber":1,
                           "requestHeaders":[{"name":"Content-Type","value":"application/octet-stream"}]},
                          {"method":"PUT","offset":4,"length":4,"partNumber":2},
                          {"method":"PUT","url":"http://127.0.0.1:1/parts/F1/3","offset":8,"length":3,"partNumber":3}]}}
                        """, BuildDeliveryFile.class);
        // "hello world" is 11 bytes, matching the last operation's offset 8 plus length 3.
        Path ipa = Files.writeString(dir.resolve("App.ipa"), "hello world");

        List<HttpOperation> operations = new BuildDeliveryFileHttpReservation(new FileWrapper(ipa), file).getOperations();

        assertEquals(2, operations.size());
        HttpOperation last = operations.get(1);
        assertEquals(URI.create("http://127.0.0.1:1/parts/F1/3"), last.getURI());
        // Compares part number, offset and size of the second kept operation, i.e. 3, 8 and 3.
        assertEquals(List.of(3L, 8L, 3L), List.of(last.getFilePartInfo().getPartNumber(), last.getFilePartInfo().getOffset(),
                last.getFilePartInfo().getSize()));
        // The requestHeaders list of name/value objects is expected as a plain map on the first
        // kept operation.
        assertEquals(Map.of("Content-Type", "application/octet-stream"), operations.get(0).getHeaders());
    }
}
