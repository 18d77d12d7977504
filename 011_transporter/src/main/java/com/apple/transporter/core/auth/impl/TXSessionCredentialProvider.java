package com.apple.transporter.core.auth.impl;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.credential.api.CredentialProvider;
import com.apple.transporter.credential.api.CredentialProviderException;
import com.apple.transporter.credential.api.UserClass;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Credential provider responsible for supplying session headers to 
 * Transporter service requests when a session id and shared secret
 * are configured.
 */
public class TXSessionCredentialProvider implements CredentialProvider {

    /**
     * This credential provider is only supported for the Headers phase.
     */
    public Set<Phase> phases() {
        return Collections.singleton( Phase.Headers );
    }

    /**
     * This credential provider is enabled when the
     * {@link OptionName#AuthSessionId} and {@link OptionName#AuthSharedSecret}
     * properties are both present.
     */
    public boolean isEnabled() {
        // The HSA2, JWT and password providers disable themselves on this same condition. With
        // both values set, this is the only one of the four that is enabled.
        final Optional<String> sessionId = OptionName.AuthSessionId.getPropertyValue();
        final Optional<String> sharedSecret = OptionName.AuthSharedSecret.getPropertyValue();
        return sessionId.isPresent() && sharedSecret.isPresent();
    }

    /**
     * This credential provider supports every user class.
     *
     * @param userClass the user class to check
     * @return true always
     */
    public boolean appliesToUserClass(@Nonnull UserClass userClass) {
        return true;
    }

    /**
     * This credential provider supports any user token.
     *
     * @param userToken the user token to check
     * @return true always because this provider supports any user
     */
    public boolean appliesToUserToken(@Nonnull String userToken) {
        return true;
    }
    
    /**
     * Returns the {@link MessageDigest} used to compute the session digest header.
     * Subclasses may override this to supply their own digest.
     * 
     * @return the MD5 MessageDigest used for the session digest.
     */
    public Optional<MessageDigest> messageDigestForPayload() {
        // Each call obtains a new MessageDigest, so hash state never carries over between
        // requests. Every Java platform must provide MD5, so this exception means the runtime
        // itself is incomplete.
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            return Optional.of(md);
        } catch ( NoSuchAlgorithmException ex ) {
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * Return the session headers: version, request id, session id and a digest over
     * the session id, payload checksum, request id and shared secret.
     *
     * @return the header map containing the session headers
     */
    @Override
    public Optional<Map<String, String>> getHeaderCredentials(
            @Nonnull String userToken, 
            @Nonnull UserClass userClass, 
            Optional<Map<String, Object>> userInfo,
            Optional<byte[]> payloadChecksum) 
        throws CredentialProviderException 
    {
            final Map<String, String> credMap = new HashMap<>();
            final String sessionId = (String) OptionName.AuthSessionId.getPropertyValue().get();
            final String sharedSecret = (String) OptionName.AuthSharedSecret.getPropertyValue().get();
            // userInfo must be present and must map "id" to a String. An empty Optional throws
            // NoSuchElementException. The value is used both as the request id header and as
            // digest input.
            final String identifier = (String) userInfo.get().get("id");
            
            // Header names are resolved from system properties on every call, with x-session-* and
            // x-request-id defaults. The version value is always "2".
            credMap.put(sessionVersionHeader(), sessionVersionNumber());
            credMap.put(requestIdHeader(), identifier);
            credMap.put(sessionIdHeader(), sessionId);
            
            // The hash input order is fixed: session id, payload checksum bytes, request id, then
            // shared secret. The receiver must hash in the same order, and swapping any two
            // updates changes the digest. payloadChecksum must be present.
            final MessageDigest messageDigest = messageDigestForPayload().get();
            messageDigest.update(sessionId.getBytes(StandardCharsets.UTF_8));
            messageDigest.update(payloadChecksum.get());
            messageDigest.update(identifier.getBytes(StandardCharsets.UTF_8));
            // The shared secret only enters the hash and is never sent in a header.
            messageDigest.update(sharedSecret.getBytes(StandardCharsets.UTF_8));
            
            final byte[] mdhash = messageDigest.digest();
            final String digestString = StringUtil.byteArrayToHexString(mdhash);
            credMap.put(sessionDigestHeader(), digestString);
            
            
        return Optional.of(credMap);
    }       
    
    
    private String requestIdHeader() {
        // The property is read on every call, so changing it at runtime renames the header for
        // later requests.
        return System.getProperty("requestIdHeader", "x-request-id");
    }
    
    private String sessionDigestHeader() {
        return System.getProperty("sessionDigestHeader", "x-session-digest");
    }
    
    private String sessionIdHeader() {
        return System.getProperty("sessionIdHeader", "x-session-id");
    }
    
    private String sessionVersionHeader() {
        return System.getProperty("sessionVersionHeader", "x-session-version");
    }
    
    private String sessionVersionNumber() {
        return "2";
    }

}
