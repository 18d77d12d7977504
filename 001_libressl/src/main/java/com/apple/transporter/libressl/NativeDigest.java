/*
 * Declares the JNI entry points for the native digest functions. All of them take the EVP_MD_CTX
 * wrapper except free, which takes the raw address.
 */
package com.apple.transporter.libressl;

public class NativeDigest {

  static {
    // The library loads when this class initializes, before any native method here can be called.
    System.loadLibrary("LibreSSLJNIProvider");
  }

  public static native EVP_MD_CTX EVP_MD_CTX_new();
  public static native int EVP_DigestInit_ex(EVP_MD_CTX ctx, String type);
  public static native int EVP_DigestUpdate(EVP_MD_CTX ctx, byte[] d, int off, int cnt);
  public static native int EVP_DigestFinal_ex(EVP_MD_CTX ctx, byte[] md);
  public static native int EVP_MD_CTX_copy_ex(EVP_MD_CTX out, EVP_MD_CTX in);
  public static native void EVP_MD_CTX_reset(EVP_MD_CTX ctx);
  public static native void EVP_MD_CTX_free(long ctx);


}
