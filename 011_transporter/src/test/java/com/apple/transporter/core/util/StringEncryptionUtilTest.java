package com.apple.transporter.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class StringEncryptionUtilTest {

    private static String encrypt(String keyText, String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, StringEncryptionUtil.desedeKey(keyText));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void decryptsWithSeedPlusKeyAndRefusesAnotherKey() throws Exception {
        String certificate = "-----BEGIN CERT-----\nabc\n-----END CERT-----\n";
        String encrypted = encrypt("seed" + "key", certificate);

        assertEquals(certificate, StringEncryptionUtil.desedeDecrypt("seed" + "key", encrypted));
        assertThrows(StringEncryptionUtil.EncryptionException.class,
                () -> StringEncryptionUtil.desedeDecrypt("passphrase33001", encrypted));
    }
}
