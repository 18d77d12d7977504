/*
 * Lists the message digest algorithms the provider offers, each with the name passed to the native
 * digest init call and its output length in bytes. Each constant overrides registerWithProvider to
 * put into a java.security.Provider one MessageDigest entry naming its LibresSSLMessageDigest
 * subclass, plus alias entries for other spellings and the OID string. LibreSSLProvider calls this
 * for every constant, and LibresSSLMessageDigest reads the id and the size.
 */
package com.apple.transporter.libressl;

import java.security.Provider;

enum EVP_MD_Algorithm {
  MD5("md5", 16) {
    @Override
    void registerWithProvider(Provider provider) {
      provider.put("MessageDigest.MD5", LibresSSLMessageDigest.MD5.class.getName());
      // An Alg.Alias entry maps another name to the standard name, so a lookup by this OID string
      // resolves to the same MD5 class.
      provider.put("Alg.Alias.MessageDigest.1.2.840.113549.2.5", "MD5");
    }
  },
  SHA1("sha1", 20) {
    @Override
    void registerWithProvider(Provider provider) {
      provider.put("MessageDigest.SHA-1", LibresSSLMessageDigest.SHA1.class.getName());
      provider.put("Alg.Alias.MessageDigest.SHA1", "SHA-1");
      provider.put("Alg.Alias.MessageDigest.SHA", "SHA-1");
      provider.put("Alg.Alias.MessageDigest.1.3.14.3.2.26", "SHA-1");
    }
  },
  SHA224("sha224", 28) {
    @Override
    void registerWithProvider(Provider provider) {
      provider.put("MessageDigest.SHA-224", LibresSSLMessageDigest.SHA224.class.getName());
      provider.put("Alg.Alias.MessageDigest.SHA224", "SHA-224");
      provider.put("Alg.Alias.MessageDigest.2.16.840.1.101.3.4.2.4", "SHA-224");
    }
  },
  SHA256("sha256", 32) {
    @Override
    void registerWithProvider(Provider provider) {
      provider.put("MessageDigest.SHA-256", LibresSSLMessageDigest.SHA256.class.getName());
      provider.put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
      provider.put("Alg.Alias.MessageDigest.2.16.840.1.101.3.4.2.1", "SHA-256");
    }
  },
  SHA384("sha384", 48) {
    @Override
    void registerWithProvider(Provider provider) {
      provider.put("MessageDigest.SHA-384", LibresSSLMessageDigest.SHA384.class.getName());
      provider.put("Alg.Alias.MessageDigest.SHA384", "SHA-384");
      provider.put("Alg.Alias.MessageDigest.2.16.840.1.101.3.4.2.2", "SHA-384");
      }
  },
  SHA512("sha512", 64) {
    @Override
    void registerWithProvider(Provider provider) {
      provider.put("MessageDigest.SHA-512", LibresSSLMessageDigest.SHA512.class.getName());
      provider.put("Alg.Alias.MessageDigest.SHA512", "SHA-512");
      provider.put("Alg.Alias.MessageDigest.2.16.840.1.101.3.4.2.3", "SHA-512");
    }
  },
  ;

  /**
   * The type string handed to NativeDigest.EVP_DigestInit_ex, for example sha256.
   */
  private final String digestId;
  /**
   * Digest length in bytes, which sizes the output array, for example 32 bytes for 256-bit
   * SHA-256.
   */
  private final int size;

  EVP_MD_Algorithm(String digestId, int size) {
    this.digestId = digestId;
    this.size = size;
  }

  public String getDigestId() {
    return digestId;
  }

  public int getSize() {
    return size;
  }

  /**
   * Every constant shown overrides this, so it is only reached by a constant added without its own
   * registration.
   */
  void registerWithProvider(Provider provider) {
    throw new UnsupportedOperationException();
  }
}
