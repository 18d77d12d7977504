package com.apple.transporter.libressl;

/**
 * Holds a native pointer; the native side reads it from the address field, and the subclass frees
 * it once this reference is no longer reachable.
 */
public abstract class NativeRef {
  final long address;

  NativeRef(long address) {
    this.address = address;
  }

  @Override
  @SuppressWarnings("removal")
  protected void finalize() throws Throwable {
    try {
      doFree(address);
    } finally {
      super.finalize();
    }
  }

  protected abstract void doFree(long address);
}
