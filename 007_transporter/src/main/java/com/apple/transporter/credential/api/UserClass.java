package com.apple.transporter.credential.api;

/**
 * The User class.
 * References to Users may be an iTCId (FederatedId), AppleId email username (AppleID) or API key (ApiKey).
 */
public enum UserClass {

	/**
	 * API key
	 */
	ApiKey,

	/**
	 * Apple ID email handle
	 */
	AppleID,

	/**
	 * iTC Id
	 */
	FederatedId,

};
