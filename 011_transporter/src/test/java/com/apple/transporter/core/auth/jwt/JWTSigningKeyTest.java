package com.apple.transporter.core.auth.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class JWTSigningKeyTest {

    @Test
    void aP521KeySignsWithES512() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp521r1"));
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";

        JWTSigningKey key = JWTSigningKey.loadFromInputStream(
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)), "ISSUER", "KEYID", null);

        assertEquals("ES512", key.getAlgorithmHeader());
    }
}
