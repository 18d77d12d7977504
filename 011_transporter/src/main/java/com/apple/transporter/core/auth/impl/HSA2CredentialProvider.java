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
 * A {@link CredentialProvider} which supplies pre-generated HSA2Headers headers.
 */
public class HSA2CredentialProvider implements CredentialProvider {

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
     * {@link OptionName#Hsa2Headers} has a value in the configuration and the 
     * credential provider has not already been consumed.
     *
     * @return true if {@link OptionName#Hsa2Headers} is present
     */
    public boolean isEnabled() {
        // A consumed provider reports itself disabled, so a caller that checks isEnabled first
        // never reaches the exception in getHeaderCredentials.
        if ( wasConsumed ) {
            return false;
        }
        
        // Session credentials take precedence. With both the session id and the shared secret set,
        // this provider stands aside even when Hsa2Headers is configured. With only one of them
        // set, it still applies.
        if ( OptionName.AuthSessionId.getPropertyValue().isPresent() && 
             OptionName.AuthSharedSecret.getPropertyValue().isPresent() )
        {
            /*
             * The TXSessionCredentialProvider should be used in place of this one.
             */
            return false;
        }
        
        return OptionName.Hsa2Headers.getPropertyValue().isPresent();
    }

    /**
     * This credential provider supports Apple ID users only.
     *
     * @param userClass the user class to check
     * @return true if user class is {@link UserClass#AppleID}
     */
    public boolean appliesToUserClass(@Nonnull UserClass userClass) {
        return userClass == UserClass.AppleID;
    }

    /**
     * This credential provider does not apply to users of the internal e-mail domain.
     *
     * @param userToken the user token to check
     * @return true if the token does not end with the internal e-mail domain
     */
    public boolean appliesToUserToken(String userToken) {
        // The token is lower-cased before the check, so the domain is excluded in any
        // capitalisation. A null token throws NullPointerException here.
        return !userToken.toLowerCase().endsWith("@corp.example");
    }

    /**
     * Return the configured token as an {@code Authorization} header. No
     * network interaction required.
     *
     * @return the header map containing the {@code Authorization} header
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
            throw new CredentialProviderException("HSA2Headers previously consumed.");
        }
        
        Map<String, String> credMap = new HashMap<String, String>();
        // The configured value becomes the Authorization header exactly as given, with no scheme
        // prefix. get() throws NoSuchElementException if the option is absent, which isEnabled
        // rules out.
        credMap.put("Authorization", (String) OptionName.Hsa2Headers.getPropertyValue().get());
        // The flag is set only after the option has been read. A missing option therefore leaves
        // the provider unconsumed. Any later call throws.
        wasConsumed = true;
        return Optional.of(credMap);
    }
    
}
