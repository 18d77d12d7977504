package com.apple.transporter.credential.api;

import javax.annotation.Nonnull;

/**
 * Simple representation of a value associated with a {@link CredentialType}.
 *
 */
public interface Credential {
	
	/**
	 * Returns the {@link CredentialType} of the credential
	 *
	 * @return the type of the credential
	 */
    @Nonnull
    CredentialType type();

	/**
	 * Returns the value of the credential
	 *
	 * @return the value of the credential
	 */
    @Nonnull
    String value();

}
