/*
 * Prints server certificate details to standard error when the debugCerts property is true, to
 * help diagnose TLS connections. debugCertificates hands each X.509 certificate of the connection
 * to debugCertificate, along with one shared SHA-256 digest.
 */
package com.apple.transporter.launcher.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public class CertUtils {
	private CertUtils() {} //Static utilities only

	public static boolean certDebugEnabled() {
		return Boolean.getBoolean("debugCerts");
	}

	public static void debugCertificates(HttpsURLConnection conn) {
		if (!certDebugEnabled()) return;

	    try {
	        MessageDigest digest = MessageDigest.getInstance("SHA-256");

	    	// An unverified peer is printed rather than thrown, so the caller's connection carries
	    	// on.
	    	Arrays.stream(conn.getServerCertificates())
	    		.filter(cert -> cert instanceof X509Certificate)
	    		.map(cert -> (X509Certificate)cert)
	    		.forEach(x509Cert -> debugCertificate(x509Cert, digest));
	    } catch (NoSuchAlgorithmException nsax) {
	      throw new RuntimeException(nsax);
		} catch(SSLPeerUnverifiedException ex) {
	      ex.printStackTrace(System.err);
		}
	}

	public static void debugCertificate(X509Certificate x509Cert, MessageDigest digest) {
		if (!certDebugEnabled()) return;

		StringBuilder fingerprint = new StringBuilder();
		try {
			for (byte b:digest.digest(x509Cert.getEncoded())) {
			  fingerprint.append(String.format("%02X ", b));
			}
			int len = fingerprint.length();
			// Drops the trailing space: a 32-byte hash gives 32 × 3 − 1 = 95 characters.
			if (len > 0) fingerprint.setLength(len-1);
		} catch (CertificateEncodingException e) {
			e.printStackTrace(System.err);
		} finally {
			// Resetting the shared digest keeps each fingerprint limited to one certificate, even
			// after an encoding failure, which leaves the fingerprint empty.
			digest.reset();
		}

		System.err.println("cert sub: "+x509Cert.getSubjectDN());
		System.err.println("     iss: "+x509Cert.getIssuerDN());
		System.err.println("     ser: "+x509Cert.getSerialNumber());	
		System.err.println("     exp: "+x509Cert.getNotAfter());
		System.err.println(" SHA-256: "+fingerprint);

	}

}
