/*
 * Lists the provider types the factory accepts; JCE is the only one.
 */
package com.talveno.mobilize.cryptoapi;

public enum ProviderType {
	JCE
}
