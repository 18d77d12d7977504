/*
 * Hands out CryptoService objects: a lazily created shared factory returns a new
 * AESCryptoServiceImpl on each call, whatever provider type is given.
 */
package com.talveno.mobilize.cryptoapi;

import com.talveno.mobilize.cryptoapi.impl.AESCryptoServiceImpl;

public class CryptoServiceFactory {
	private static CryptoServiceFactory instance = null;
	
	public static CryptoServiceFactory GetInstance() {
		if (instance == null) {
			instance = new CryptoServiceFactory();
		}
		return instance;
	}

	public CryptoService getCryptoService(ProviderType providerType) {
		CryptoService cryptoService = null;
		
		// A null provider type falls back to the same AES implementation, so callers never receive
		// a null service.
		if (providerType == null) {
			cryptoService=new AESCryptoServiceImpl();
		} else {
			switch(providerType) {
			case JCE:
				cryptoService=new AESCryptoServiceImpl();
				break;
			default:
				cryptoService=new AESCryptoServiceImpl();
				break;
			}
		}
		
		return cryptoService;
	}
}
