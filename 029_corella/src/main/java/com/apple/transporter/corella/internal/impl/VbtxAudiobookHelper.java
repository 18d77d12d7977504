/*
 * Turns an audiobook download response from the Corella JSON API into a VbtxDownloadRequest
 * holding one VbtxFileDownload per listed file. Each file copies its name, size, URL and headers,
 * gets an id built from the response id and a running counter, and has its checksums mapped to
 * core digest checksums. When a file carries an encrypted key, the key is Base64-decoded,
 * decrypted with RSA using the private key given to setKeyPair, and re-encoded. setKeyPair must
 * therefore be called before any encrypted file is converted; the RSA cipher is built once on
 * first use and kept until reset.
 */
package com.apple.transporter.corella.internal.impl;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.iris.corella.model.AudiobookDownload;
import com.apple.transporter.iris.corella.model.AudiobookDownloadAttributes;
import com.apple.transporter.iris.corella.model.AudiobookDownloadResponse;
import com.apple.transporter.iris.corella.model.Checksum;
import com.apple.transporter.iris.corella.model.ChecksumAlgorithm;
import com.apple.transporter.iris.corella.model.FileDownload;
import com.apple.transporter.iris.corella.model.HttpHeader;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;
import com.apple.transporter.vbtx.api.VbtxFileDownload;
import com.apple.transporter.vbtx.api.VbtxHelper;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * This implementation is intended to liaise with the Corella JSON API classes and VbtxDownloadRequest.
 */
public class VbtxAudiobookHelper extends VbtxHelper {
    /**
     * Holds the private key used to decrypt file keys; null until setKeyPair and again after
     * reset.
     */
    private KeyPair keyPair;

    /**
     * Cached decrypting cipher; setKeyPair does not clear it, so a new key pair takes effect only
     * after reset.
     */
    private Cipher rsaCipher;

    public VbtxAudiobookHelper() {
        super("audiobook");
    }

    public void setKeyPair(@Nonnull KeyPair keyPair) {
        this.keyPair = ParamCheck.requireNonNull(keyPair, "keyPair");
    }

    /**
     * Clearing both forces the next decryption to build a fresh cipher from whatever key pair is
     * set afterwards.
     */
    public void reset() {
        keyPair = null;
        rsaCipher = null;
    }

    /**
     * Does nothing once a cipher is cached; a failure to obtain or initialise it is logged and
     * rethrown unchecked.
     */
    private void initRsaCipher() {
        if (null != rsaCipher) return;
        try {
            PrivateKey privateKey = ParamCheck.requirePreviouslySet(keyPair.getPrivate(), "keyPair");
            rsaCipher = Cipher.getInstance("RSA");
            rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
        } catch (InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException exception) {
            Logger.error("Could not obtain the RSA Cipher");
            throw new RuntimeException(exception);
        }
    }

    public VbtxDownloadRequest makeDownloadRequest(@Nonnull AudiobookDownloadResponse downloadResponse) {
        ParamCheck.requireNonNull(downloadResponse, "downloadResponse");

        AudiobookDownload download = downloadResponse.getData();
        AudiobookDownloadAttributes attributes = download.getAttributes();

        VbtxDownloadRequest request = new VbtxDownloadRequest();
        request.id = download.getId();

        // One counter is shared by all files, so for id "A" three files get ids "A-1", "A-2" and
        // "A-3" in list order.
        AtomicInteger counter = new AtomicInteger(1);
        // A null attributes object or a null file list gives an empty downloads list rather than
        // failing.
        request.downloads =
                Optional.ofNullable(attributes).map(AudiobookDownloadAttributes::getFiles).
                        orElse(List.of()).stream().
                        map(fd -> into(fd, request.id, counter)).
                        collect(Collectors.toList());

        return request;
    }

    public VbtxFileDownload into(FileDownload orig, String baseId, AtomicInteger counter) {
        VbtxFileDownload fd = new VbtxFileDownload();
        fd.id = baseId + "-" + counter.getAndIncrement();
        fd.fileName = orig.getFileName();
        fd.fileSize = orig.getFileSize();
        fd.url = orig.getUrl();

        List<HttpHeader> headerList = orig.getRequestHeaders();
        if (null != headerList) {
            // headers stays unset when the source sends no header list; if a name repeats, put
            // keeps only the last value.
            fd.headers = new HashMap<>();
            for (HttpHeader header : headerList) {
                if (null == header.getName() || null == header.getValue()) continue;
                // Allow for the possibility of multiple values per header
                fd.headers.put(header.getName(), List.of(header.getValue()));
            }
        }

        // A present key always sets AES-128, and the encrypted-file checksum is copied only in
        // this case, while the plaintext checksum below is copied either way.
        Optional.ofNullable(orig.getEncryptedKey()).ifPresent(ec -> {
            fd.encryptionAlgorithm = "AES-128";
            fd.encryptionKeyB64 = decryptKey(orig.getEncryptedKey());

            Optional.ofNullable(orig.getEncryptedFileChecksum()).
                    ifPresent(checksum -> fd.encryptedChecksum = into(checksum));
        });
        Optional.ofNullable(orig.getUnencryptedFileChecksum()).
                ifPresent(checksum -> fd.plaintextChecksum = into(checksum));

        return fd;
    }

    /**
     * Returns null when the checksum has no value, leaving the target field null.
     */
    private com.apple.transporter.core.digest.Checksum into(@Nonnull Checksum corellaChecksum) {
        String value = corellaChecksum.getValue();
        if (null == value) {
            return null;
        }

        // Default to MD5 when the server sends no algorithm
        String algoName = Optional.ofNullable(corellaChecksum.getAlgorithm()).orElse(ChecksumAlgorithm.MD5).getValue();
        // The server's algorithm name is looked up by its string value; a null result is reported
        // as unsupported.
        com.apple.transporter.core.digest.ChecksumAlgorithm algo =
                com.apple.transporter.core.digest.ChecksumAlgorithm.valueOf(algoName);
        if (null == algo) {
            throw new IllegalStateException("Unsupported algorithm received from server: " + algoName);
        }

        return new com.apple.transporter.core.digest.Checksum(algo, value);
    }

    /**
     * Rejects a null or empty key, decodes with the MIME decoder, which tolerates line breaks,
     * then re-encodes the decrypted bytes without padding.
     */
    private String decryptKey(@Nonnull String b64EncryptionKey) {
        ParamCheck.requireNonNullNonEmpty(b64EncryptionKey, "b64EncryptionKey");

        // Decode the Base64-encoded key
        byte[] decodedKey = Base64.getMimeDecoder().decode(b64EncryptionKey);

        // Initialise the RSA cipher with the private key
        initRsaCipher();

        // Do the RSA transform to retrieve the AES key
        try {
            byte[] unEncryptedData = rsaCipher.doFinal(decodedKey);
            // Re-encode the AES key as Base64
            return Base64.getMimeEncoder().withoutPadding().encodeToString(unEncryptedData);
        } catch (Exception ex) {
            // Any decryption failure, such as input that does not match the private key, surfaces
            // as an unchecked exception.
            throw new RuntimeException("could not decrypt the encryption key with RSA", ex);
        }
    }
}
