package com.apple.transporter.credential.api;

/**
 * The credential type
 *
 */
public enum CredentialType {

	/**
	 * The credential is a DS Token
	 */
	DSToken,

	/**
	 * The credential is a password
	 */
	Password,

	/**
	 * The credential is a password equivalent token
	 */
	PasswordEquivalentToken,

	/**
	 * The credential is a username
	 */
	Username,
}
