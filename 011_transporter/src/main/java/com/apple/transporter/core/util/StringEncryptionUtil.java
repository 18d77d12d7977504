package com.apple.transporter.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values the service sends encrypted with Triple DES. The key text (for example a seed
 * followed by a key, or a passphrase followed by a port) is hashed with MD5 and the 16 bytes are
 * extended to the 24-byte key K1 K2 K1; the value is Base64 text of DESede/ECB/PKCS5Padding
 * cipher bytes of UTF-8 text.
 */
public final class StringEncryptionUtil {
    /**
     * ECB needs no IV, so the key text alone is enough to decrypt.
     */
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    /**
     * Any failure to decode or decrypt a value.
     */
    public static class EncryptionException extends Exception {
        private static final long serialVersionUID = 1L;

        public EncryptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private StringEncryptionUtil() {
    }

    /**
     * MD5 bytes m0..m15 become the key m0..m15 m0..m7: copyOf pads to 24 bytes and the arraycopy
     * replaces the padding with the first 8.
     */
    static SecretKeySpec desedeKey(String keyText) throws GeneralSecurityException {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(keyText.getBytes(StandardCharsets.UTF_8));
        byte[] key = Arrays.copyOf(md5, 24);
        System.arraycopy(md5, 0, key, 16, 8);
        return new SecretKeySpec(key, "DESede");
    }

    public static String desedeDecrypt(String keyText, String encryptedValue) throws EncryptionException {
        if (keyText == null || encryptedValue == null) {
            // The cause is null here; callers get the same exception type as for a failed decrypt.
            throw new EncryptionException("A key and a value are required", null);
        }
        try {
            // A new Cipher each call, since an instance holds state between init and doFinal.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, desedeKey(keyText));
            // The MIME decoder skips line breaks in the Base64 text; bad Base64 throws
            // IllegalArgumentException, caught below.
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(encryptedValue.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new EncryptionException("Could not decrypt the value", ex);
        }
    }
}
