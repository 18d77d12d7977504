package com.apple.transporter.credential.api;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 *
 * Transporter SPI for providing user credentials.
 * 
 */

public interface CredentialProvider {
	
	/**
	 * The potential credential lookup phases.
	 */
	public enum Phase {
		
		/**
		 * Credentials passed in as command line arguments
		 */
		Arguments, 
		
		/**
		 * Credentials passed in via message headers
		 */
		Headers
	}

	/**
	 * The phases of this credential provider.
	 *
	 */
	public Set<Phase> phases();
	
	/**
	 * Whether or not this provider is enabled.
	 *
	 * @return whether the provider is enabled
	 */
	public boolean isEnabled();
	
    /**
     * Whether or not the Credential Provider applies to the passed in user class.
	 *
     * @param userClass the user class to validate
     */
	public boolean appliesToUserClass(@Nonnull UserClass userClass);
	
	/**
	 * Whether or not the Credential Provider applies to the passed in {@code userToken}
	 *
	 * @param userToken the user token to validate
	 */
	public boolean appliesToUserToken(@Nonnull String userToken);
		
	/**
	 * Attempts to return the credentials associated with {@code userToken} of type {@code userClass}.
	 *
	 * @param userToken the user token to look up credentials for
	 * @param userClass the type of user token
	 * @param info additional information that can be used to look up the credentials
	 * @return credentials associated with the {@code userToken}
	 * @throws CredentialProviderException if credentials couldn't be returned from the {@code userToken}
	 */
	default public Optional<List<Credential>> getCredentials(@Nonnull String userToken,
                                                             @Nonnull UserClass userClass,
                                                             Optional<Map<String, Object>> info)
			throws CredentialProviderException {
		// Default returns no credentials, meaning this provider has nothing for the token rather
		// than an error; throw only when lookup actually fails.
		return Optional.empty();
	}
	
	/**
	 * The message digest for the payload that will be used when generating a signature.
	 * 
	 * @return The {@code MessageDigest}
	 */
	default public Optional<MessageDigest> messageDigestForPayload() {
		// Default empty means no payload digest is requested, so no checksum needs to be computed
		// for signing.
		return Optional.empty();
	}

	/**
	 * Returning the headers that a tool will use for an authenticated tool call for a {@code userToken} of type {@code userClass}.
	 * 
	 * @param userToken The user token to generate a header credentials for
	 * @param userClass The type of user token
	 * @param info The additional information that can be used when looking up the credentials
	 * @param payloadChecksum The checksum of the payload that this tool will call
	 * @return The header credentials for the {@code userToken}
	 * @throws CredentialProviderException if the header credentials for {@code userToken} cannot be returned
	 */
	default public Optional<Map<String, String>> getHeaderCredentials(@Nonnull String userToken,
                                                                      @Nonnull UserClass userClass,
                                                                      Optional<Map<String, Object>> info,
                                                                      Optional<byte[]> payloadChecksum)
			throws CredentialProviderException {
		// Default empty means this provider supplies no header credentials; providers in the
		// Headers phase are expected to override this.
		return Optional.empty();
	}

	/**
	 * A hook that allows the caller to guarantee that the next identity creation will create a new identity.
	 *
	 */
	default public void reset() {
	}

	
}
