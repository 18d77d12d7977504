package com.apple.transporter.libressl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LibreSSLProviderTest {
  private static Provider provider;

  @BeforeAll
  static void register() {
    provider = new LibreSSLProvider();
    Security.addProvider(provider);
  }

  /** Digesting a file through the provider gives what the default provider gives. */
  @ParameterizedTest
  @ValueSource(strings = {"MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"})
  void digestsFileLikeDefaultProvider(String algorithm, @TempDir Path dir) throws Exception {
    byte[] data = new byte[100_003];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (i * 31 + i / 7);
    }
    Path file = Files.write(dir.resolve("data.bin"), data);

    MessageDigest md = MessageDigest.getInstance(algorithm, provider.getName());
    assertSame(provider, md.getProvider());
    try (InputStream in = new DigestInputStream(Files.newInputStream(file), md)) {
      in.read(); // single-byte update
      in.readAllBytes(); // array updates
    }
    assertArrayEquals(MessageDigest.getInstance(algorithm).digest(data), md.digest());
  }

  /** After digest() or reset() the same instance starts a fresh digest. */
  @Test
  void startsFreshAfterDigestAndReset() throws Exception {
    byte[] a = "first".getBytes(StandardCharsets.UTF_8);
    byte[] b = "second".getBytes(StandardCharsets.UTF_8);
    MessageDigest expected = MessageDigest.getInstance("SHA-256");
    MessageDigest md = MessageDigest.getInstance("SHA-256", provider);

    assertArrayEquals(expected.digest(), md.digest());
    md.update(a);
    md.digest();
    md.update(b);
    assertArrayEquals(expected.digest(b), md.digest());
    md.update(a);
    md.reset();
    md.update(b);
    assertArrayEquals(expected.digest(b), md.digest());
  }

  @Test
  void unknownAlgorithmIsRejected() {
    assertThrows(NoSuchAlgorithmException.class, () -> MessageDigest.getInstance("SHA3-256", provider));
  }
}
