package com.apple.transporter.core.auth.jwt;

import java.io.IOException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A factory that creates JWTSigningKey objects.
 */
public interface JWTSigningKeyLocator {

    /**
     * Loads the signing key for the given issuer and key.
     * 
     * @param issuerId the issuer identifier
     * @param keyId    the key identifier
     * @param keyType  the type of key, like "individual"
     * @return a new signing key
     * @throws IOException              if the key cannot be found on disk
     * @throws NoSuchAlgorithmException if the algorithm cannot be found by
     *                                  KeyFactory.getInstance( "EC" )
     * @throws InvalidKeyException      if the given key cannot be converted to a
     *                                  private key
     */
    public JWTSigningKey getSigningKey(@Nonnull String issuerId, @Nonnull String keyId, @Nullable String keyType) 
            throws IOException, NoSuchAlgorithmException, InvalidKeyException;

    /**
     * Returns a {@link Path} to a private key found on the key search path.
     * 
     * @param apiKeyId the ID of the key identifier in the filename
     * @return a {@link Path} to the API Key
     * @throws IOException if the key cannot be read or there was an error listing
     *                     the file system
     */
    public Path findApiKey(@Nonnull String apiKeyId) throws IOException;

    /**
     * Appends a path to the key search path. This can be used to load keys from a custom directory.
     *
     * @param path the path to add
     */
    public void addToSearchPath(@Nonnull Path path);
}
