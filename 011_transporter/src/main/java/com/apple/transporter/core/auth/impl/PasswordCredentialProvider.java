package com.apple.transporter.core.auth.impl;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.credential.api.Credential;
import com.apple.transporter.credential.api.CredentialProvider;
import com.apple.transporter.credential.api.CredentialProviderException;
import com.apple.transporter.credential.api.CredentialType;
import com.apple.transporter.credential.api.UserClass;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link CredentialProvider} which supplies the password from the configuration.
 */
public class PasswordCredentialProvider implements CredentialProvider {

        
    /**
     * Get the set of supported {@link Phase}s. This credential provider only
     * supports the {@link Phase#Arguments} phase.
     *
     * @return the set of supported phases.
     */
    public Set<Phase> phases() {
        // The password travels as a Credential through getCredentials in the Arguments phase, not
        // as a header.
        return Collections.singleton( Phase.Arguments );
    }

    /**
     * This credential provider is only available to use if the
     * {@link OptionName#Password} has a value in the configuration.
     *
     * @return true if {@link OptionName#Password} is present and the session id and
     *      shared secret are not both present
     */
    public boolean isEnabled() {
        // There is no consumed flag here, so the password can be returned any number of times.
        // Only configured session credentials switch this provider off.
        if ( OptionName.AuthSessionId.getPropertyValue().isPresent() && 
                OptionName.AuthSharedSecret.getPropertyValue().isPresent() )
        {
           /*
            * The TXSessionCredentialProvider should be used in place of this one.
            */
           return false;
        }

        return OptionName.Password.getPropertyValue().isPresent();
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
     * This credential provider supports any user by returning the password in the configuration
     *
     * @param userToken the user token to check
     * @return true always
     */
    public boolean appliesToUserToken(@Nonnull String userToken) {
        return true;
    }

    /**
     * Return the {@linkplain CredentialType#Password Password} {@link Credential}. No
     * network interaction required.
     *
     * @return the credential object containing the configured password
     */
    public Optional<List<Credential>> getCredentials(
            @Nonnull String userToken, 
            @Nonnull UserClass userClass,
            Optional<Map<String, Object>> userInfo) 
        throws CredentialProviderException 
    {
        // The option is read afresh on every call. If Password is absent, get() throws
        // NoSuchElementException. The returned list is an immutable singleton.
        List<Credential> credList = Collections.singletonList( 
                new DefaultCredential(
                        CredentialType.Password,
                        (String) OptionName.Password.getPropertyValue().get())
                );
        return Optional.of(credList);
    }
    
}
