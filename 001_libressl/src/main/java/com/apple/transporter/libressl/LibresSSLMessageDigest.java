/*
 * Computes digests through native EVP calls in NativeDigest, and each instance owns one native
 * context created in its constructor. The context is initialized lazily on the first update or
 * digest call, which ctxInitialized tracks. Bytes are then fed in and finalized into an array of
 * the algorithm's size, and the flag is cleared so the next use starts a fresh digest. The engine
 * methods are synchronized, which guards the shared context and scratch byte. Nested subclasses
 * fix the algorithm, so the provider can create them by class name.
 */
package com.apple.transporter.libressl;

import java.security.MessageDigestSpi;

public class LibresSSLMessageDigest extends MessageDigestSpi {
  private static final boolean DEBUG_APPLE_DIGEST_PROVIDER;

  static {
    // Boolean.getBoolean is true only when the system property debugAppleDigestProvider is set to
    // true, ignoring case.
    DEBUG_APPLE_DIGEST_PROVIDER = Boolean.getBoolean("debugAppleDigestProvider");
  }

  private final EVP_MD_Algorithm digestAlgorithm;
  private final EVP_MD_CTX ctx;
  /**
   * A reused one-byte buffer lets single-byte updates go through the array-based native update
   * without allocating.
   */
  private final byte[] singleByteArray = new byte[1];
  // Whether the native context has been initialized for the current digest
  boolean ctxInitialized = false;

  private LibresSSLMessageDigest(EVP_MD_Algorithm digestAlgorithm) {
    super();
    this.digestAlgorithm = digestAlgorithm;
    this.ctx = NativeDigest.EVP_MD_CTX_new();
    if (DEBUG_APPLE_DIGEST_PROVIDER) {
      System.err.println("Apple Digest Provider for: " + digestAlgorithm.getDigestId());
    }
  }

  @Override
  protected int engineGetDigestLength() {
    return digestAlgorithm.getSize();
  }

  @Override
  protected synchronized void engineUpdate(byte b) {
    if (!ctxInitialized) {
      NativeDigest.EVP_DigestInit_ex(ctx, digestAlgorithm.getDigestId());
      ctxInitialized = true;
    }
    singleByteArray[0] = b;
    NativeDigest.EVP_DigestUpdate(ctx, singleByteArray, 0, 1);
  }

  @Override
  protected synchronized void engineUpdate(byte[] b, int offset, int len) {
    if (!ctxInitialized) {
      NativeDigest.EVP_DigestInit_ex(ctx, digestAlgorithm.getDigestId());
      ctxInitialized = true;
    }
    NativeDigest.EVP_DigestUpdate(ctx, b, offset, len);
  }

  @Override
  protected synchronized byte[] engineDigest() {
    // With no prior update, the context is still initialized, so the result is the hash of empty
    // input.
    if (!ctxInitialized) {
      NativeDigest.EVP_DigestInit_ex(ctx, digestAlgorithm.getDigestId());
      ctxInitialized = true;
    }

    EVP_MD_CTX tmpCtx = ctx;
    byte[] hash = new byte[digestAlgorithm.getSize()];
    NativeDigest.EVP_DigestFinal_ex(tmpCtx, hash);
    // Clearing the flag makes the next call reinitialize the context instead of continuing from
    // the finalized state.
    ctxInitialized = false;
    return hash;
  }

  @Override
  protected synchronized void engineReset() {
    NativeDigest.EVP_MD_CTX_reset(ctx);
    // The next update or digest call will then initialize the context again.
    ctxInitialized = false;
  }

  public static class MD5 extends LibresSSLMessageDigest {
    public MD5() {
      super(EVP_MD_Algorithm.MD5);
    }
  }

  public static class SHA1 extends LibresSSLMessageDigest {
    public SHA1() {
      super(EVP_MD_Algorithm.SHA1);
    }
  }

  public static class SHA224 extends LibresSSLMessageDigest {
    public SHA224() {
      super(EVP_MD_Algorithm.SHA224);
    }
  }

  public static class SHA256 extends LibresSSLMessageDigest {
    public SHA256() {
      super(EVP_MD_Algorithm.SHA256);
    }
  }

  public static class SHA384 extends LibresSSLMessageDigest {
    public SHA384() {
      super(EVP_MD_Algorithm.SHA384);
    }
  }

  public static class SHA512 extends LibresSSLMessageDigest {
    public SHA512() {
      super(EVP_MD_Algorithm.SHA512);
    }
  }

}
