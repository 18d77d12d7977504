/*
 * Loads an EC private key from PEM-style PKCS#8 text and pairs it with an issuer and a key id for
 * JWT signing. The class implements ECPrivateKey by passing every key method through to the
 * wrapped key. Because of that, the same object can be handed straight to the signing library
 * while still exposing the issuer, the key id and an algorithm header derived from the curve's
 * field size.
 */
package com.apple.transporter.jwt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.jose4j.jws.AlgorithmIdentifiers;

public class JWTSigningKey implements ECPrivateKey {
    private static final long serialVersionUID = -4839130135319067022L;

    /**
     * These fields are set only by the private constructor, which is reached only through the
     * static loaders.
     */
    final String issuer;
    final String keyId;
    final ECPrivateKey privateKey;

    private JWTSigningKey(String issuer, String keyId, ECPrivateKey privateKey) {
        this.issuer = issuer;
        this.keyId = keyId;
        this.privateKey = privateKey;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAlgorithmHeader() {
        // The field size in bits identifies the curve: a P-256 key gives ES256 and a P-384 key
        // gives ES384, while any other size, such as a 224-bit curve, throws.
        int x = getParams().getCurve().getField().getFieldSize();
        switch (x) {
        case 256:
            return AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256;
        case 384:
            return AlgorithmIdentifiers.ECDSA_USING_P384_CURVE_AND_SHA384;
        // P-521 has a 521-bit field.
        case 521:
            return AlgorithmIdentifiers.ECDSA_USING_P521_CURVE_AND_SHA512;
        default:
            throw new IllegalStateException(
                    "could not determine the JWT algorithm header for an EC with a field size of " + x);
        }
    }

    public ECPrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getAlgorithm() {
        return privateKey.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return privateKey.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return privateKey.getEncoded();
    }

    @Override
    public ECParameterSpec getParams() {
        return privateKey.getParams();
    }

    @Override
    public BigInteger getS() {
        return privateKey.getS();
    }

    /**
     * @param pkcs8File A PKCS8-encoded file.
     * @return A signing key that can be used for generating JWT.
     * @throws NoSuchAlgorithmException If the expected algorithm for the PKCS8 file does not exist.
     */
    public static JWTSigningKey loadFromPkcs8File(final File pkcs8File, final String issuerId, final String keyId)
            throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        // loadFromInputStream already closes this stream through its reader; the second close here
        // has no effect under the Closeable contract.
        try (InputStream fileInputStream = Files.newInputStream(pkcs8File.toPath())) {
            return loadFromInputStream(fileInputStream, issuerId, keyId);
        }
    }

    /**
     * @param is An input stream that contains a PKCS8-encoded private key.
     * @param issuerId The issuer identifier.
     * @param keyId The key identifier.
     * @return A signing key that can be used for generating JWT.
     * @throws NoSuchAlgorithmException If the expected algorithm for the PKCS8 file does not exist.
     */
    public static JWTSigningKey loadFromInputStream(
            final InputStream is,
            final String issuerId,
            final String keyId) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        final StringBuilder privateKeyBuilder = new StringBuilder();
        boolean haveReadHeader = false;
        boolean haveReadFooter = false;
        // Closing the reader on exit also closes the caller's stream, and bytes are decoded with
        // the platform default charset.
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines before the header, and the header line itself, are dropped. Lines between
                // the header and the footer are joined with no separator, so the PEM line breaks
                // are gone before Base64 decoding. A file marked BEGIN EC PRIVATE KEY does not
                // contain the header text and fails below.
                if (!haveReadHeader) {
                    if (line.contains("BEGIN PRIVATE KEY")) {
                        haveReadHeader = true;
                    }
                } else if (line.contains("END PRIVATE KEY")) {
                    haveReadFooter = true;
                    break;
                } else {
                    privateKeyBuilder.append(line);
                }
            }
        }
        // Both markers are required, so a truncated file that lacks the footer fails here instead
        // of decoding a partial key.
        if (!haveReadHeader || !haveReadFooter) {
            throw new IOException("Could not find private key header/footer");
        }
        String base64EncodedPrivateKey = privateKeyBuilder.toString();
        // The basic decoder rejects spaces and other characters outside the Base64 alphabet, so
        // indented lines or lines with trailing spaces make this throw IllegalArgumentException.
        byte[] keyBytes = Base64.getDecoder().decode(base64EncodedPrivateKey);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        final ECPrivateKey signingKey;
        try {
            // The cast holds because an EC key factory produces EC private keys; malformed key
            // bytes raise InvalidKeySpecException, which is rethrown as InvalidKeyException to
            // match the declared exceptions.
            signingKey = (ECPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (final InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        }
        return new JWTSigningKey(issuerId, keyId, signingKey);
    }
}
