/*
 * Java handle for a native digest context; freeing it passes the stored address to the native
 * EVP_MD_CTX_free.
 */
package com.apple.transporter.libressl;

// EVP MessageDigest context
public final class EVP_MD_CTX extends NativeRef {
  EVP_MD_CTX(long address) {
    super(address);
  }

  @Override
  protected final void doFree(long address) {
    NativeDigest.EVP_MD_CTX_free(address);
  }

}
