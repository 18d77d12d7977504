package com.apple.transporter.core.auth.impl;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.credential.api.CredentialProvider;
import com.apple.transporter.credential.api.CredentialProviderException;
import com.apple.transporter.credential.api.UserClass;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link CredentialProvider} which supplies pre-generated JSON Web Token (JWT) headers.
 */
public class JWTCredentialProvider implements CredentialProvider {

    /**
     * A Boolean used to keep track whether or not the credential has been consumed.
     */
    private boolean wasConsumed = false;

    /**
     * Get the set of supported {@link Phase}s. This credential provider only
     * supports the {@link Phase#Headers} phase.
     *
     * @return the set of supported phases.
     */
    public Set<Phase> phases() {
        return Collections.singleton(Phase.Headers);
    }

    /**
     * This credential provider is only available to use if the
     * {@link OptionName#JSONWebToken} has a value in the configuration and the 
     * credential provider has not already been consumed.
     *
     * @return true if {@link OptionName#JSONWebToken} is present
     */
    public boolean isEnabled() {
        // The JWT is single use per instance. Once it has been handed out, the provider disables
        // itself.
        if ( wasConsumed ) {
            return false;
        }
        
        // If both the session id and the shared secret are configured, the configured JWT is
        // ignored in favour of the session headers.
        if ( OptionName.AuthSessionId.getPropertyValue().isPresent() && 
             OptionName.AuthSharedSecret.getPropertyValue().isPresent() )
        {
            /*
             * The TXSessionCredentialProvider should be used in place of this one.
             */
            return false;
        }

        return OptionName.JSONWebToken.getPropertyValue().isPresent();
    }

    /**
     * This credential provider supports API key users only.
     *
     * @param userClass the user class to check
     * @return true if user class is {@link UserClass#ApiKey}
     */
    public boolean appliesToUserClass(@Nonnull UserClass userClass) {
        // Restricting to API key users here is what lets appliesToUserToken accept every token.
        return userClass == UserClass.ApiKey;
    }

    /**
     * This credential provider supports any user token.
     *
     * @param userToken the user token to check
     * @return true always
     */
    public boolean appliesToUserToken(@Nonnull String userToken) {
        // always true because this provider only applies to the ApiKey user class anyways
        return true;
    }

    /**
     * Return the configured JWT as an {@code Authorization} header. No
     * network interaction required.
     *
     * @return the header map containing the supplied JWT
     * @throws CredentialProviderException if the credential provider had already
     *      been consumed
     */
    @Override
    public Optional<Map<String, String>> getHeaderCredentials(
            @Nonnull String userToken, 
            @Nonnull UserClass userClass, 
            Optional<Map<String, Object>> userInfo,
            Optional<byte[]> payloadChecksum) 
        throws CredentialProviderException 
    {
        /*
         * Ensure that the credential was not already consumed
         */
        if ( wasConsumed ) {
            throw new CredentialProviderException("JWT previously consumed.");
        }
        
        Map<String, String> credMap = new HashMap<String, String>();
        // The token goes into Authorization as the raw configured value, with no "Bearer " prefix
        // added, unlike JWTSupplier.addAuthorizationHeader. The option must already carry any
        // scheme the server expects.
        credMap.put("Authorization", (String) OptionName.JSONWebToken.getPropertyValue().get());
        // The provider is marked consumed only after the map is filled, so a missing option leaves
        // it usable.
        wasConsumed = true;
        return Optional.of(credMap);
    }
    
}
