package com.apple.transporter.core.auth.jwt;

import com.apple.transporter.core.auth.jwt.impl.DefaultJWTSigningKeyLocator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * A signing key to sign a JWT.
 * 
 * It wraps an {@link ECPrivateKey} together with the issuer, key id and key type.
 */
public class JWTSigningKey implements ECPrivateKey {
    
    private static final long serialVersionUID = -4839130135319067022L;
    
    /**
     * The issuer.
     */
    final String issuer;
    
    /**
     * The key identifier for this private key.
     */
    final String keyId;
    
    /**
     * The key type for this private key.
     */
    final String keyType;
    
    /**
     * The ECPrivateKey used
     */
    final ECPrivateKey privateKey;
    
    /**
     * The constructor is private, so instances come only from loadFromInputStream, which always
     * supplies a decoded EC key.
     */
    private JWTSigningKey(String issuer, String keyId, String keyType, ECPrivateKey privateKey) {
        this.issuer = issuer;
        this.keyId = keyId;
        this.keyType = keyType;
        this.privateKey = privateKey;
    }
    
    public String getIssuer() {
        return issuer;
    }
    
    public String getKeyId() {
        return keyId;
    }
    
    public String getKeyType() {
        return keyType;
    }
    
    public String getAlgorithmHeader() {
        // The field size selects the JWS alg. 521 is the P-521 field size, and it pairs with
        // ES512, not ES521. Any other curve throws IllegalStateException when signing.
        final int x = getParams().getCurve().getField().getFieldSize();
        final String s;
        
        switch( x ) {
        case 256:
            s = "ES256";
            break;
        case 384:
            s = "ES384";
            break;
        case 521:
            s = "ES512";
            break;
        default:
            throw new IllegalStateException("could not determine the JWT algorithm header for an EC with a field size of "+x); 
        }

        return s;
    }
    
    public ECPrivateKey getPrivateKey() {
        return privateKey;
    }
    
    /**
     * Every key method delegates to the wrapped key, so this object can be given to the JWS signer
     * as an ordinary ECPrivateKey.
     */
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
     * Returns a {@link Path} to a private key found by the {@link DefaultJWTSigningKeyLocator}.
     * @param apiKeyId the ID of the key identifier in the filename
     * @return a {@link Path} to the API Key
     * @throws IOException if the key cannot be read or there was an error listing the file system
     */
    public static Path getApiKeyPath(@Nonnull String apiKeyId) throws IOException {
        final JWTSigningKeyLocator keyLocator = new DefaultJWTSigningKeyLocator();
        return keyLocator.findApiKey(apiKeyId);
    }
    
    /**
     * Loads an {@link JWTSigningKey} from path to PKCS8 file.
     * 
     * @param issuerId the issuer identifier
     * @param keyId the key identifier
     * @param keyType the key type
     * @return a signing key
     * @throws IOException if there was an error reading the file
     * @throws NoSuchAlgorithmException if the implementation does not have an EC KeyFactory
     * @throws InvalidKeyException if the key is not an EC key or cannot be decoded via the PKCS8EncodedKeySpec
     */
    public static JWTSigningKey loadFromPkcs8File(String issuerId, String keyId, String keyType) 
            throws IOException, NoSuchAlgorithmException, InvalidKeyException 
    {
        // The file is found by key id alone. issuerId and keyType are only stored on the result.
        final Path pkcs8File = getApiKeyPath(keyId);

        // try-with-resources closes the file even when decoding fails.
        try ( final InputStream fileInputStream = Files.newInputStream(pkcs8File) ) {
            return loadFromInputStream(fileInputStream, issuerId, keyId, keyType);
        }
    }
    
    /**
     * Loads an {@link JWTSigningKey} from the given inputStream.
     * 
     * @param inputStream the {@link InputStream} of PKCS8 file contents
     * @param issuerId the issuer identifier
     * @param keyId the key identifier
     * @param keyType the key type
     * @return a signing key
     * @throws IOException if there was an error reading the file
     * @throws NoSuchAlgorithmException if the implementation does not have an EC KeyFactory
     * @throws InvalidKeyException if the key is not an EC key or cannot be decoded via the PKCS8EncodedKeySpec
     */
    public static JWTSigningKey loadFromInputStream(InputStream inputStream, String issuerId, String keyId, String keyType) 
            throws IOException, NoSuchAlgorithmException, InvalidKeyException 
    {
        final StringBuilder privateKeyBuilder = new StringBuilder();

        boolean haveReadHeader = false;
        boolean haveReadFooter = false;

        // Closing the reader also closes the caller's input stream.
        try ( final BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) ) ) {
            String line;
            // Lines before the BEGIN marker are skipped. Body lines are joined without separators,
            // and the marker lines themselves are never appended. Reading stops at the first END,
            // so only the first key in a file is used.
            while ( (line = reader.readLine()) != null ) {
                if (!haveReadHeader) {
                    // This is a substring match on "BEGIN PRIVATE KEY". A "BEGIN EC PRIVATE KEY"
                    // or "BEGIN ENCRYPTED PRIVATE KEY" header does not contain it, so such a file
                    // ends in IOException.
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

        // Both markers are required. A missing END reaches the IOException even if body lines were
        // read.
        if ( haveReadHeader && haveReadFooter ) {
            final String base64EncodedPrivateKey = privateKeyBuilder.toString();
            // The basic decoder accepts no whitespace. Stray spaces in a body line make it throw
            // IllegalArgumentException, which is not converted to IOException.
            final byte[] keyBytes = Base64.getDecoder().decode(base64EncodedPrivateKey);
            final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            final KeyFactory keyFactory = KeyFactory.getInstance("EC");
            
            final ECPrivateKey signingKey;
            
            try {
                // PKCS#8 bytes for a non-EC key make generatePrivate throw
                // InvalidKeySpecException. That exception is rethrown as the documented
                // InvalidKeyException.
                signingKey = (ECPrivateKey) keyFactory.generatePrivate(keySpec);
            } catch ( InvalidKeySpecException e ) {
                throw new InvalidKeyException(e);
            }

            return new JWTSigningKey(issuerId, keyId, keyType, signingKey);
        }

        throw new IOException("Could not find private key header/footer");
    }
}
