/*
 * Tests that VbtxAudiobookHelper turns an audiobook download response into a download request for
 * the transfer tool. The first file carries an RSA-wrapped AES key, two checksums and a request
 * header. The second carries none of these. The test checks how each file is mapped, with ids
 * built from the download id and a 1-based index.
 */
package com.apple.transporter.corella.internal.impl;

import com.apple.transporter.core.digest.ChecksumAlgorithm;
import com.apple.transporter.iris.corella.model.AudiobookDownload;
import com.apple.transporter.iris.corella.model.AudiobookDownloadAttributes;
import com.apple.transporter.iris.corella.model.AudiobookDownloadResponse;
import com.apple.transporter.iris.corella.model.Checksum;
import com.apple.transporter.iris.corella.model.FileDownload;
import com.apple.transporter.iris.corella.model.HttpHeader;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;
import com.apple.transporter.vbtx.api.VbtxFileDownload;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class VbtxAudiobookHelperTest {

    @Test
    void theServersWrappedKeyReachesTheToolUnwrappedWithTheChecksums() throws Exception {
        // A fresh 2048-bit RSA pair stands in for the helper's key pair, and the 16-byte AES key
        // is wrapped with its public half using PKCS#1 padding, the way the server's wrapped key
        // arrives.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        byte[] aesKey = "0123456789abcdef".getBytes();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());

        FileDownload encrypted = new FileDownload();
        encrypted.setFileName("01.mp3");
        encrypted.setUrl("http://127.0.0.1/files/1");
        // The wrapped key travels as Base64 text in the encryptedKey field.
        encrypted.setEncryptedKey(Base64.getEncoder().encodeToString(rsa.doFinal(aesKey)));
        encrypted.setEncryptedFileChecksum(checksum("e1"));
        encrypted.setUnencryptedFileChecksum(checksum("p1"));
        HttpHeader header = new HttpHeader();
        header.setName("x-download-token");
        header.setValue("secret");
        encrypted.setRequestHeaders(List.of(header));
        // The cover file has no key, URL or headers, and its encrypted checksum is set only to
        // show that it is not carried over.
        FileDownload plain = new FileDownload();
        plain.setFileName("cover.jpg");
        plain.setEncryptedFileChecksum(checksum("ignored"));
        AudiobookDownloadAttributes attributes = new AudiobookDownloadAttributes();
        attributes.setFiles(List.of(encrypted, plain));
        AudiobookDownload download = new AudiobookDownload();
        download.setId("1500000001");
        download.setAttributes(attributes);
        AudiobookDownloadResponse response = new AudiobookDownloadResponse();
        response.setData(download);

        VbtxAudiobookHelper helper = new VbtxAudiobookHelper();
        // The helper needs the private half to unwrap each file key, so the pair is set before
        // makeDownloadRequest.
        helper.setKeyPair(keyPair);
        VbtxDownloadRequest request = helper.makeDownloadRequest(response);

        VbtxFileDownload first = request.downloads.get(0);
        // Each id is the download id plus the file's 1-based position, giving 1500000001-1 and
        // then 1500000001-2.
        assertEquals("1500000001-1", first.id);
        assertEquals("AES-128", first.encryptionAlgorithm);
        // The MIME decoder ignores line breaks in the Base64 text, and the decoded bytes must
        // equal the original AES key.
        assertArrayEquals(aesKey, Base64.getMimeDecoder().decode(first.encryptionKeyB64));
        // The algorithm comes out as MD5 even though the input Checksum sets only a value.
        assertEquals(ChecksumAlgorithm.MD5, first.encryptedChecksum.algorithm);
        assertEquals("e1", first.encryptedChecksum.value);
        assertEquals("p1", first.plaintextChecksum.value);
        // Each header name maps to a list of its values.
        assertEquals(List.of("secret"), first.headers.get("x-download-token"));
        VbtxFileDownload second = request.downloads.get(1);
        assertEquals("1500000001-2", second.id);
        // Without an encrypted key, the cover file gets no algorithm, no encrypted checksum and no
        // header map.
        assertNull(second.encryptionAlgorithm);
        assertNull(second.encryptedChecksum);
        assertNull(second.headers);
    }

    private static Checksum checksum(String value) {
        Checksum checksum = new Checksum();
        checksum.setValue(value);
        return checksum;
    }
}
