/*
 * Declares the contract for providers that attach credentials to an outgoing request, either as
 * argument credentials or as header credentials. A provider states in phases() which of the two it
 * supplies. The default getCredentials and getHeaderCredentials return empty, so an implementation
 * overrides only the hook for its own phase.
 */
package com.apple.transporter.credential.api;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Supplies credentials for a request, as arguments and/or as headers. The credentials depend on the user token,
 * the user class and optional user info.
 */
public interface CredentialProvider {

    String TOKEN_KEY = "TOKEN";

    String COOKIE_NAME = "COOKIE_NAME";

    enum Phase {
        Arguments,
        Headers
    }

    Set<Phase> phases();

    boolean isEnabled();

    boolean appliesToUserClass(@Nonnull UserClass userClass);

    boolean appliesToUserToken(@Nonnull String userToken);

    /**
     * The default yields Optional.empty(), meaning no argument credentials at all, which is not
     * the same as an empty list.
     */
    default Optional<List<Credential>> getCredentials(@Nonnull String userToken, @Nonnull UserClass userClass, Optional<Map<String, Object>> userInfo)
            throws CredentialProviderException {
        return Optional.empty();
    }

    /**
     * Empty by default, meaning the provider asks for no digest of the payload.
     */
    default Optional<MessageDigest> messageDigestForPayload() {
        return Optional.empty();
    }

    /**
     * No-op by default, so providers without a cache need not override it.
     */
    default void setCredentialCache(@Nonnull Map<String, String> credentialCache) {
    }

    /**
     * Header-phase counterpart of getCredentials, with an optional payload checksum; the default
     * ignores all arguments and returns empty.
     */
    default Optional<Map<String, String>> getHeaderCredentials(@Nonnull String userToken, @Nonnull UserClass userClass, Optional<Map<String, Object>> userInfo, Optional<byte[]> payloadChecksum)
            throws CredentialProviderException {
        return Optional.empty();
    }

    /**
     * Does nothing by default, so stateless providers can leave it alone.
     */
    default void reset() {
    }
}
