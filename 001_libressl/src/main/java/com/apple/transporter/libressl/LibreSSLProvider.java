/*
 * Security provider whose constructor registers each EVP_MD_Algorithm, so a getInstance call with
 * those names or aliases returns the native-backed digest classes.
 */
package com.apple.transporter.libressl;

import java.security.Provider;

public class LibreSSLProvider extends Provider {
  private static final long serialVersionUID = -4259061264656099395L;

  public LibreSSLProvider() {
    super("AppleTransporterLibreSSL", "0.1.0", "Apple Transporter LibreSSL Provider");
    EVP_MD_Algorithm[] algorithms;
    algorithms = EVP_MD_Algorithm.values();
    for (EVP_MD_Algorithm algorithm : algorithms) {
      algorithm.registerWithProvider(this);
    }
  }
}
