/*
 * Builds one shared X509 trust manager whose trust anchors come from a PKCS#12 key store. The
 * store is downloaded from a configured URL and checked against a separately downloaded SHA-256
 * checksum. If the download or the check fails with an IOException, a copy bundled on the class
 * path is used instead. A PKIX trust manager built from that store answers the standard
 * X509TrustManager callbacks, and verifyCertificateChain walks a signer's chain until it reaches
 * one of that store's accepted issuers. The store is loaded once, during class initialisation, so
 * a failure there surfaces wrapped in the class's initialisation error.
 */
package com.apple.transporter.launcher.loader;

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
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinnedX509TrustManager implements X509TrustManager {
  /**
   * Created eagerly when the class initialises, so every caller of shared() gets this same
   * instance.
   */
  private static final PinnedX509TrustManager SHARED = new PinnedX509TrustManager();
  private final X509TrustManager pkixTrustManager;
  private final LaunchLogger logger = new PrintStreamLogger(true);

	private PinnedX509TrustManager() {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try {
				URL url = SoftwareUpdateProperties.ASU_BOOTSTRAPPER_P12_PATH.getURI().toURL();
				URLConnection conn = url.openConnection();
				// A non-200 status becomes an IOException, which routes to the bundled fallback
				// below.
				if (conn instanceof HttpsURLConnection) {
					HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
					int responseCode = httpsConn.getResponseCode();
					if (responseCode != 200) {
						throw new IOException("could not download resource from server: " + url.toString());
					}
				} else if (conn instanceof HttpURLConnection) {
					HttpURLConnection httpConn = (HttpURLConnection) conn;
					int responseCode = httpConn.getResponseCode();
					if (responseCode != 200) {
						throw new IOException("could not download resource from server: " + url.toString());
					}
				}
				final MessageDigest digest = MessageDigest.getInstance("SHA-256");
				// The digest accumulates exactly the bytes read while the key store loads from the
				// stream.
				try (DigestInputStream is = new DigestInputStream(conn.getInputStream(), digest)) {
					keyStore.load(is, "changeit".toCharArray());
				}

				String downloadedSha256 = StringUtil.byteArrayToHexString(digest.digest());
				ChecksumDownloader checksumDownload = new ChecksumDownloader(url, ".sha256");
				// The hex comparison ignores case, and a mismatch throws IOException, so a bad
				// checksum also falls back to the bundled store.
				if (!downloadedSha256.equalsIgnoreCase(checksumDownload.download())) {
					throw new IOException("checksums do not match for " + url.toString());
				}
			} catch (NoSuchAlgorithmException nsax) {
				// A missing SHA-256 algorithm is not treated as a download failure; it propagates
				// and is wrapped again below.
				throw new RuntimeException(nsax);
			} catch (IOException ex) {
                // The error is logged only when the selected channel is reported available, or
                // when availability is unknown, since an empty Optional defaults to true.
                if (AsuUtils.isSelectedChannelAvailable().orElse(true)) {
                    logger.error("downloading osgibootstrapper.p12; " + ex.getMessage());
                }
                // If the resource is absent, the stream is null, and KeyStore.load with a null
                // stream initialises an empty store.
                final InputStream is = this.getClass().getClassLoader().getResourceAsStream("osgibootstrapper.p12");
				keyStore = KeyStore.getInstance("pkcs12");
				keyStore.load(is, "changeit".toCharArray());
			}

			// Use PKIX trust manager factory
			final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
			trustManagerFactory.init(keyStore);
			final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			X509TrustManager temp = null;
			// The first X509TrustManager the factory returns is kept; if there is none,
			// pkixTrustManager stays null.
			for (TrustManager trustManager : trustManagers) {
				if (trustManager instanceof X509TrustManager) {
					temp = (X509TrustManager) trustManager;
					break;
				}
			}
			pkixTrustManager = temp;
		} catch (Exception ex) {
			throw new RuntimeException("could not load the PinnedX509TrustManager", ex);
		}
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		pkixTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		pkixTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return pkixTrustManager.getAcceptedIssuers();
	}

	/**
	 * Checks validity and signatures along the chain, succeeding once a certificate
	 * accepted by the pinned key store is reached.
	 *
	 * @param certChain the chain to verify, leaf first
	 * @throws SecurityException if the chain cannot be verified
	 */
	void verifyCertificateChain(final List<X509Certificate> certChain) throws SecurityException {
		// certChain must be non-empty: get(0) runs outside the try, so an empty list throws
		// IndexOutOfBoundsException rather than SecurityException.
		final X509Certificate[] acceptedIssuers = getAcceptedIssuers();
		X509Certificate previous = certChain.get(0);
		String certName = certChain.get(0).getSubjectX500Principal().getName();
		try {
			previous.checkValidity();
			// Each certificate i checks the signature on certificate i-1 with its own key, then
			// ends the check successfully if it equals an accepted issuer. For [leaf,
			// intermediate, root], i=1 verifies the leaf with the intermediate's key and returns
			// if the intermediate is pinned; otherwise i=2 verifies the intermediate with the
			// root's key. The leaf itself is never matched, so a one-element chain always fails.
			for (int i = 1; i < certChain.size(); i++) {
				final X509Certificate current = certChain.get(i);
				current.checkValidity();
				final PublicKey pubKey = current.getPublicKey();
				previous.verify(pubKey);
				Optional<X509Certificate> found = Arrays.stream(acceptedIssuers).filter(issuer -> {
					return issuer.equals(current);
				}).findFirst();
				if (found.isPresent()) {
					return;
				}
				previous = current;
			}
		} catch (Exception ex) {
			// Expiry, not-yet-valid and signature failures all surface as SecurityException.
			throw new SecurityException(ex);
		}
		// Reached when no certificate after the leaf matches an accepted issuer.
		throw new SecurityException("Could not verify the certification chain for: " + certName);
	}

	public static PinnedX509TrustManager shared() {
		return SHARED;
	}
}
