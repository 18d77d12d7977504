/*
 * Reads a PKCS #7 signature and recovers the signed SHA-256 digest with the first signer's RSA
 * public key. That digest is compared with one the caller computed over the file. Only if they
 * match is the signer's certificate chain passed to the shared pinned trust manager for issuer and
 * root checks.
 */
package com.apple.transporter.app.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;

/**
 * A class for verifying the PKCS #7 signatures of files
 */
@SuppressWarnings("restriction")
public class SignatureVerifier {

  /**
   * Reads until end of stream (-1). A zero-length read writes nothing and the loop continues.
   */
  private void copy(InputStream is, OutputStream os, byte[] buffer) throws IOException {
    int bytesRead = 0;
    do {
      bytesRead = is.read(buffer);
      if (bytesRead > 0) os.write(buffer, 0, bytesRead);
    } while (bytesRead > -1);
  }

  public void verifyOrThrow(InputStream signatureStream, byte[] computedSha256, String fileName)
      throws IOException {
    byte[] buffer = new byte[8192];
    ByteArrayOutputStream pkcs7Bytes = new ByteArrayOutputStream();

    // The whole signature is buffered because DerInputStream needs a byte array. The input stream
    // is not closed here.
    copy(signatureStream, pkcs7Bytes, buffer);

    try {
      DerInputStream dis = new DerInputStream(pkcs7Bytes.toByteArray());
      PKCS7 pkcs7 = new PKCS7(dis);

      // Only the first signer is checked. Its chain starts with the signer certificate, matching
      // the leaf-first order verifyCertificateChain expects.
      SignerInfo signerInfo = pkcs7.getSignerInfos()[0];
      ArrayList<X509Certificate> certChain = signerInfo.getCertificateChain(pkcs7);
      X509Certificate publicKeyCert = certChain.get(0);

      Cipher asymmetricCipher = Cipher.getInstance("RSA");
      asymmetricCipher.init(Cipher.DECRYPT_MODE, publicKeyCert.getPublicKey());

      // RSA decryption with the public key recovers the DER DigestInfo: a sequence of an algorithm
      // identifier and the digest bytes.
      byte[] decrypted = asymmetricCipher.doFinal(signerInfo.getEncryptedDigest());
      DerInputStream derStream = new DerInputStream(decrypted);
      DerValue[] derValues = derStream.getSequence(2);
      ObjectIdentifier oid = derValues[0].getData().getOID();
      if (!oid.equals(AlgorithmId.SHA256_oid)) {
        throw new SecurityException(
            "unexpected algorithm used in signature, expected SHA-256, received OID: " + oid);
      }
      byte[] decryptedSha256 = derValues[1].getDataBytes();
      // A null or wrong-length computedSha256 never equals the decrypted digest, so it fails here.
      if (!Arrays.equals(decryptedSha256, computedSha256)) {
        throw new SecurityException("could not verify the signature for the file: " + fileName);
      }
      PinnedX509TrustManager.shared().verifyCertificateChain(certChain);
    } catch (SecurityException sx) {
      throw sx;
    } catch (Exception ex) {
      // Parsing and crypto errors are wrapped so that callers see a SecurityException for any
      // failed verification.
      throw new SecurityException(ex);
    }
  }
}
