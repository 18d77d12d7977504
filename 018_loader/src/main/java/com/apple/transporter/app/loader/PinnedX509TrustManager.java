/*
 * Builds a PKIX trust manager from a PKCS #12 trust store. The store is downloaded and checked
 * against a published SHA-256 checksum, or taken from a bundled resource when the download or the
 * check fails with an IOException. One shared instance is created when the class initializes and
 * is returned by shared(). The X509TrustManager callbacks delegate to that PKIX manager.
 * verifyCertificateChain also walks a leaf-to-root chain, requiring each non-leaf certificate to
 * be an accepted issuer and the root's fingerprint to be in the pinned set.
 */
package com.apple.transporter.app.loader;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.asu.AsuUtils;
import com.apple.transporter.launcher.asu.SoftwareUpdateProperties;
import com.apple.transporter.launcher.util.ChecksumDownloader;
import com.apple.transporter.launcher.util.PrintStreamLogger;
import com.apple.transporter.launcher.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Pin to a set of hard-coded known certificate roots. Can also verify a certificate chain
 * given some leaf certificate.
 *
 */
public class PinnedX509TrustManager implements X509TrustManager {
  /** SHA256 fingerprint for the Apple Root CA certificate (root) to pin against. */
  private static final Set<String> APPLE_ROOT_CA_SHA256_FINGERPRINTS =
      Set.of("b0b1730ecbc7ff4505142c49f1295e6eda6bcaed7e2c68c5be91b5a11001f024");

  /** The PKIX trust manager backed by the downloaded or embedded trust store. */
  private final X509TrustManager pkixTrustManager;

  /**
   * Used by both the constructor's trust-store loading and the chain check to report problems
   * without failing.
   */
  private final LaunchLogger logger = new PrintStreamLogger(true);

  /**
   * Created during class initialization, so a RuntimeException from the constructor surfaces as an
   * ExceptionInInitializerError on first use of the class.
   */
  private static final PinnedX509TrustManager SHARED = new PinnedX509TrustManager();
  private PinnedX509TrustManager() {
    try {
      KeyStore keyStore = KeyStore.getInstance("pkcs12"); // PKCS #12 format
      try {  // Load trust store from network
        URL url = SoftwareUpdateProperties.ASU_BOOTSTRAPPER_P12_PATH.getURI().toURL();
        URLConnection conn = url.openConnection();
        // Only HTTP and HTTPS connections get a response-code check; any other URL scheme goes
        // straight to reading the stream.
        if (conn instanceof HttpsURLConnection) {
          HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
          final int responseCode = httpsConn.getResponseCode();
          if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("could not download resource from server: " + url);
          }
        } else if (conn instanceof HttpURLConnection) {
          logger.warn("using an insecure connection to obtain trusted certificates");
          HttpURLConnection httpConn = (HttpURLConnection) conn;
          final int responseCode = httpConn.getResponseCode();
          if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("could not download resource from server: " + url);
          }
        }
        // The digest is updated as the key store reads the stream, so the checksum covers exactly
        // the bytes that were loaded, without fetching them twice.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (DigestInputStream is = new DigestInputStream(conn.getInputStream(), digest)) {
          keyStore.load(is, "changeit".toCharArray());
        }
        String downloadedSha256 = StringUtil.byteArrayToHexString(digest.digest());
        // The key store is already loaded at this point. A checksum mismatch throws IOException,
        // which the catch below handles like a failed download by replacing keyStore with the
        // embedded store.
        ChecksumDownloader checksumDownload = new ChecksumDownloader(url, ".sha256");
        // The comparison ignores case, so the published checksum matches in either upper- or
        // lower-case hex.
        if (!downloadedSha256.equalsIgnoreCase(checksumDownload.download())) {
          throw new IOException("checksums do not match for " + url);
        }
      } catch (NoSuchAlgorithmException nsax) {
        throw new RuntimeException(nsax);
      } catch (IOException ex) {
        // The download error is logged only when the channel check reports true or gives no
        // answer; the fallback itself always happens.
        if (AsuUtils.isSelectedChannelAvailable().orElse(Boolean.TRUE)) {
          logger.error("downloading osgibootstrapper.p12; " + ex.getMessage());
        }
        logger.info("Using embedded TrustStore");
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("osgibootstrapper.p12");
        // A fresh instance ensures nothing from a partly read download stays in the store.
        keyStore = KeyStore.getInstance("pkcs12"); // PKCS #12 format
        keyStore.load(is, "changeit".toCharArray());
      }
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
      trustManagerFactory.init(keyStore);
      TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
      // The first X509TrustManager the factory returns is used, and the early return skips the
      // assignment below.
      for (TrustManager trustMgr : trustManagers) {
        if (trustMgr instanceof X509TrustManager) {
          pkixTrustManager = (X509TrustManager) trustMgr;
          return;
        }
      }
      pkixTrustManager = null;
    } catch (Exception ex) {
      // Any failure here, including a missing or unreadable embedded resource, becomes an
      // unchecked exception.
      throw new RuntimeException("could not load the PinnedX509TrustManager", ex);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    pkixTrustManager.checkServerTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    pkixTrustManager.checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Returns the issuers that verifyCertificateChain matches against.
    return pkixTrustManager.getAcceptedIssuers();
  }

  /**
   * Verify the certificate chain and verify the fingerprint of the root certificate matches the
   * known fingerprint of the Apple Root CA from Apple.
   *
   * Expects the chain of certificates to be in order, starting with the leaf and ending with
   * the root CA.
   *
   * @param certChain List of certificates, first one is the leaf certificate and the last one is
   *                  the root CA certificate.
   * @throws SecurityException in case the certificate fingerprint doesn't match
   */
  void verifyCertificateChain(List<X509Certificate> certChain) throws SecurityException {
    // The predicate matches with X509Certificate.equals, which compares encoded certificates, so
    // an issuer with the same name but different content does not count.
    final X509Certificate[] acceptedIssuers = getAcceptedIssuers();
    Predicate<X509Certificate> acceptedIssuersTest =
        cert -> Arrays.stream(acceptedIssuers)
            .filter(issuer -> issuer.equals(cert))
            .findFirst()
            .isPresent();

    // An empty list throws IndexOutOfBoundsException here, before the try, so it is not wrapped in
    // a SecurityException.
    X509Certificate previous = certChain.get(0);
    String certName = certChain.get(0).getSubjectX500Principal().getName();
    try {
      String previousFingerprint = certificateSha256Fingerprint(previous);
      try {
        // An expired leaf only produces warnings. A not-yet-valid certificate throws an uncaught
        // CertificateNotYetValidException, which the outer catch turns into a SecurityException.
        previous.checkValidity();
      } catch (CertificateExpiredException e) {
        logger.warn("Certificate expired: " + e.getMessage());
        logger.warn("    " + previous.getSubjectX500Principal().getName());
        logger.warn("    SHA-256 Fingerprint: " + previousFingerprint);
        logger.warn("");
        logger.warn("*************************************************************************************");
        logger.warn("");
        logger.warn("Please consider upgrading your iTMSTransporter.");
        logger.warn("For more information run: /usr/local/itms/bin/iTMSTransporter -help downloadInstaller");
        logger.warn("");
        logger.warn("*************************************************************************************");
        logger.warn("");
      }

      // The leaf counts as verified from the start, and only the entries from index 1 onward must
      // be accepted issuers. For example, a three-certificate chain passes this count only if both
      // upper certificates are in the store (1 + 2 = 3).
      int verifiedCount = 1;
      for (int i = 1; i < certChain.size(); i++) {
        X509Certificate current = certChain.get(i);
        final String currentFingerprint = certificateSha256Fingerprint(current);

        try {
          current.checkValidity();
        } catch (CertificateExpiredException e) {
          logger.warn("Intermediate certificate expired: " + e.getMessage());
          logger.warn("    " + current.getSubjectX500Principal().getName());
          logger.warn("    SHA-256 Fingerprint: " + currentFingerprint);
        }

        PublicKey pubKey = current.getPublicKey();
        // Checks that the lower certificate was signed by this one's key. A failure throws, and
        // the outer catch turns it into a SecurityException.
        previous.verify(pubKey); // Validates that we have the correct chain of certs
        if (acceptedIssuersTest.test(current)) {
          ++verifiedCount;
        } else {
          // A missing issuer is only logged so that the loop reports every missing certificate
          // before the count check fails.
          logger.error("Cannot find intermediate certificate: " + current.getSubjectX500Principal().getName());
          logger.error("    SHA-256 Fingerprint: " + currentFingerprint);
        }
        previous = current;
        previousFingerprint = currentFingerprint;
      }
      if (verifiedCount != certChain.size()) {
        throw new SecurityException("Could not verify the certificate chain for: " + certName);
      }

      // After the loop, previous is the last certificate. For a one-element chain that is the leaf
      // itself, which must then be self-issued and pinned.
      X500Principal subjectPrincipal = previous.getSubjectX500Principal();
      // Self-issuance is judged only by comparing the subject and issuer names.
      if (!subjectPrincipal.equals(previous.getIssuerX500Principal())) {
        throw new SecurityException(
            "The last certificate in the certificate chain is not a root certificate: "
                + subjectPrincipal);
      }
      // Set.contains is case-sensitive, so the hex case from byteArrayToHexString must match the
      // pinned entries.
      if (!APPLE_ROOT_CA_SHA256_FINGERPRINTS.contains(previousFingerprint)) {
        throw new SecurityException(
            "Could not verify the fingerprint for the root certificate: " + subjectPrincipal);
      }
    } catch (SecurityException sx) {
      // Rethrown as is so that only other exceptions get wrapped, avoiding a SecurityException
      // nested inside another.
      throw sx;
    } catch (Exception ex) {
      throw new SecurityException(ex);
    }
  }

  /**
   * Return the SHA-256 fingerprint for the provided certificate.
   *
   * @param certificate the X509 certificate to fingerprint
   * @return the string representation of the SHA-256 hash.
   */
  String certificateSha256Fingerprint(X509Certificate certificate)
      throws NoSuchAlgorithmException, CertificateEncodingException {
    MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
    // The fingerprint is the hex of the SHA-256 hash of the certificate's DER encoding.
    return StringUtil.byteArrayToHexString(sha256Digest.digest(certificate.getEncoded()));
  }

  /**
   * Returns the same instance on every call.
   */
  public static PinnedX509TrustManager shared() { return SHARED; }
}
