/*
 * Encrypts upload files with a per-file AES key and records that key, wrapped with RSA using a
 * certificate's public key, in a plist info file written next to the source file.
 * setupSharedInstance must run first: it builds the shared instance and stores the certificate
 * text and version taken from an authentication response map. isEncryptionRequired decides whether
 * encryption applies, using the encryption system property, the transport type, whether a
 * certificate is present and a cached check that the RSA cipher is available. encryptFileInPackage
 * then generates the key, writes the info file, and streams the AES-encrypted copy beside the
 * original. Failures are logged and reported as null rather than thrown.
 */
package com.apple.transporter.util;

import com.apple.transporter.factory.TransportFactory;
import com.apple.transporter.log.Logger;
import com.apple.transporter.model.ITMSPackage;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

public class FileEncryptionUtil {
	/**
	 * This transformation both wraps the AES key in encryptRSA and serves as the availability
	 * probe in validEncryptionAlgorithm.
	 */
	private static final String rsaEncryptionAlgorithm = "RSA/ECB/PKCS1Padding";
	
	/**
	 * Only meaningful once validEncryptionAlgorithmHasBeenChecked is true, after which
	 * validEncryptionAlgorithm returns this cached value without probing again.
	 */
	private boolean validEncryptionAlgorithm;
	private boolean validEncryptionAlgorithmHasBeenChecked = false;
	
    /**
     * Null until setupSharedInstance runs, and replaced by a fresh instance on every call to it,
     * which also resets the cached cipher probe.
     */
    private static FileEncryptionUtil sharedInstance;
    
    /**
     * Parsed as X.509 from its UTF-8 bytes, and null when the response map has no entry for the
     * configured key.
     */
    String certificateStr;
    /**
     * Copied into the plist CertificateVersion entry, which is written as an empty string when
     * this is null.
     */
    String certificateVersion;

    /**
     * The map keys are named by the certificateKey and certificateVersionKey system properties,
     * and a non-String value there would throw ClassCastException. The method always returns true;
     * its result is only the logged decision.
     */
    public static boolean setupSharedInstance(Map authenticateResponse) {
    	sharedInstance = new FileEncryptionUtil();
    	
    	// note that we want to do nothing if the keys are not present
    	sharedInstance.setCertificate((String) authenticateResponse.get(System.getProperty("certificateKey")));
    	sharedInstance.setCertificateVersion((String) authenticateResponse.get(System.getProperty("certificateVersionKey")));
    	
    	// This check only logs; the same property test inside isEncryptionRequired is what
    	// actually disables encryption.
    	if(System.getProperty("encryption") != null && System.getProperty("encryption").equals("false")) {
    		Logger.info("Encryption has been manually turned off in the transporter.");
    	}
    	
    	// Evaluating this during setup also runs the one-time cipher probe, provided the earlier
    	// checks in isEncryptionRequired pass.
    	if(sharedInstance.isEncryptionRequired()) {
    		Logger.info("File encryption will be done by the transporter before uploading the files to Apple.");
    	} else {
    		Logger.info("Transporter is proceeding without file encryption.  The transport mechanism will take care of security.");
    	}
    	
        return true;
    }
    
    public static FileEncryptionUtil sharedInstance() {
        return sharedInstance;
    }
    
    private FileEncryptionUtil() {
    }
    
    /**
     * Checks run in order and the first one that fails returns false, so the cipher probe only
     * runs when all earlier checks pass. For example, -Dencryption=false disables encryption, but
     * FALSE does not, because equals is case-sensitive.
     */
    public boolean isEncryptionRequired() {
    	if(System.getProperty("encryption") != null && System.getProperty("encryption").equals("false")) {
    		return false;
    	} else if (TransportFactory.isAsperaTransportType()) {
    		// the Aspera transport takes care of security itself
    		return false;
    	} else if (certificateStr() == null || certificateStr().length()==0) {
    		return false;
    	} else if (!validEncryptionAlgorithm()) { 
    		return false;
    	}
    	
    	return true;
    }
    
    public String certificateStr() {
        return certificateStr;
    }
        
    private void setCertificate(String value) {
        certificateStr = value;
    }
    
    /**
     * A null certificateStr makes getBytes throw, and that exception is caught like a parse error,
     * so callers get null plus an error log in both cases.
     */
    public X509Certificate x509CertificateFromCertificateStr() {
    	X509Certificate X509cert = null;
    	try {
	    	Logger.debug("Creating the X509 certificate.");
	    	InputStream inStream = new ByteArrayInputStream(
	    			certificateStr.getBytes("UTF-8"));
	    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    	X509cert = (X509Certificate)cf.generateCertificate(inStream);
    	} catch(Throwable t) {
    		Logger.error("An error occurred while creating the X509 certificate from the certificate string.",t);
    		return null;
    	}   	
    	
    	return X509cert;
    }
    
    // This is not currently used.
    private boolean verifyCertificate(X509Certificate cert) 
		throws CertificateException, NoSuchAlgorithmException, 
		InvalidKeyException, NoSuchProviderException, SignatureException {
		return true;
	}
    
    public String certificateVersion() {
        return certificateVersion;
    }
    
    private void setCertificateVersion(String value) {
    	certificateVersion = value;
    }

    /**
     * Returns null on any failure. A missing algorithm is only logged at extreme level, while any
     * other error is logged at error level. The RSA ciphertext is as long as the key modulus, for
     * example 256 bytes for a 2048-bit certificate key, and the 16-byte AES key fits within the
     * PKCS#1 padding limit.
     */
    private static byte[] encryptRSA(byte[] text, PublicKey key) {
    	try {
	    	Logger.debug("Encrypting AES key with RSA.");
	    	byte[] cipherText = null;
	    	Cipher cipher = Cipher.getInstance(rsaEncryptionAlgorithm);
	    	Logger.extreme("Cipher's provider is: " + cipher.getProvider().getInfo());
	    	cipher.init(Cipher.ENCRYPT_MODE, key);
	    	cipherText = cipher.doFinal(text);
	    	
	    	return cipherText;
    	} catch (NoSuchAlgorithmException nsae) {
    		Logger.extreme("No provider found for encryption algorithm", nsae);
    	} catch(Throwable t) {
    		Logger.error("An error occurred while encrypting the AES key.", t);
    	}
    	
    	return null;
    }
    
    /**
     * On success the list holds the info file first and the encrypted file second. If the AES step
     * fails after the info file was written, that file stays on disk and null is returned.
     */
    public List<File> encryptFileInPackage(File aFile, ITMSPackage aPkg) {
    	Logger.debug("Attempting to encrypt file: " + aFile.getAbsolutePath() + " ...");
    	SecretKey secretKey = generateAESKey();
    	if(secretKey == null) {
    		return null;
    	}
		byte [] secretKeyEncoded = secretKey.getEncoded();
		if(secretKeyEncoded == null) {
			Logger.error("Could not encode the AES key.");
			return null;
		}
		Logger.extreme("Unencrypted AES key length: " + secretKeyEncoded.length);
		File encryptedInputFile = null;
		String encryptedExt = aPkg.encryptedExtensionForFile(aFile);
		// For example, a source at /pkg/a.mov with encrypted extension E is written to
		// /pkg/a.movE, with the extension taken from the package.
		encryptedInputFile = new File(aFile.getAbsolutePath() + encryptedExt);
		File infoFile = createInfoFile(aFile, secretKey, aPkg);
		if(infoFile != null) {
			File encryptedFile = createAESFile(aFile, encryptedInputFile, secretKey);
			if(encryptedFile != null) {
				Logger.debug("Successfully encrypted file: " + aFile.getAbsolutePath());
				List<File> files = new ArrayList<File>();
				files.add(infoFile);
				files.add(encryptedFile);
				return files;
			} else {
				Logger.error("An error occurred while encrypting file: " + aFile.getAbsolutePath());
			}
		}
    	
    	return null;
    }

    /**
     * A new 128-bit key is made for each file, so every info file wraps a different 16-byte key.
     * Returns null if key generation fails.
     */
    private static SecretKey generateAESKey() {
    	Logger.debug("Generating AES key");    	
    	try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(128);
			SecretKey secretKey = kgen.generateKey();
			return secretKey;
    	} catch(Throwable t) {
    		Logger.error("An error occurred while generating the AES key.",t);
    	}
    	
    	return null;
    }
	/**
	 * Returns null on a null argument, a certificate parse failure, an RSA failure, a plist
	 * failure, a write or close failure, or when the file is missing afterwards.
	 */
	private File createInfoFile(File srcFile, SecretKey aesSecretKey, ITMSPackage aPkg) {
		if(srcFile == null || aesSecretKey == null || aPkg == null) {
			return null;
		}
		String infoExt = aPkg.infoExtensionForFile(srcFile);
		Logger.debug("Creating " + infoExt + " file for: " + srcFile.getAbsolutePath() + " ...");

		X509Certificate cert = x509CertificateFromCertificateStr();
    	if(cert == null) {
    		return null;
    	}
		
		byte [] aesSecretKeyEncoded = aesSecretKey.getEncoded();
		if(aesSecretKeyEncoded == null) {
			Logger.error("Could not encode the AES key.");
			return null;
		}
		
    	byte[] encodedBytes = encryptRSA(aesSecretKeyEncoded, cert.getPublicKey());
    	if(encodedBytes == null) {
    		return null;
    	}

		// Decoding with the platform charset is for the log line only; the plist gets the raw
		// bytes, Base64-encoded.
		String encodedBytesStr = new String(encodedBytes);
    	Logger.extreme("Encrypted AES key: " + encodedBytesStr);
		
		String plist = null;

		// Compression is judged from the source file name alone, and adds a Compression entry of
		// gzip to the plist.
		boolean wasCompressionUsed = aPkg.isCompressedFileName(srcFile.getName());
		if(wasCompressionUsed) {
			plist = generatePlist(encodedBytes, "gzip");
		} else {
			plist = generatePlist(encodedBytes, null);
		}
    	if(plist == null) {
    		return null;
    	}
    			
		File infoFile = null;
		String infoFilepath = null;
		
		// The info file sits next to the source, at its absolute path plus the package's info
		// extension.
		infoFilepath = srcFile.getAbsolutePath() + infoExt;
		
		OutputStreamWriter aWriter;
		BufferedWriter buffWriter = null;

		try {
			Logger.debug("Writing " + infoExt + " file to: " + infoFilepath);
			FileOutputStream fileOutputStream = new FileOutputStream(new File(infoFilepath));
			aWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
			buffWriter = new BufferedWriter(aWriter);
			buffWriter.write(plist);
		}
		catch(Throwable t) {
			Logger.error("An error occurred while writing the " + infoExt + " file.", t);
			return null;
		}
		finally {
			// The flush is needed to write the buffered plist; a failure while closing returns
			// null even though the write itself succeeded.
			if(buffWriter != null) {
				try {
					buffWriter.flush();
					buffWriter.close();
				}
				catch(Throwable t) {
					Logger.error("An error occurred while closing the " + infoExt + " file.", t);
					return null;
				}	
			}
		}
		
		// The existence check is the final confirmation that the info file was created; an error
		// is logged when it is not found.
		infoFile = new File(infoFilepath);
		if(infoFile != null && infoFile.exists()) {
			Logger.debug("Successfully created " + infoExt + " file: " + infoFilepath);
			return infoFile;
		} else {
			Logger.error("An unknown error occurred while creating the " + infoExt + " file for: " + srcFile.getAbsolutePath());
		}
		
		return null;
	}
	
	/**
	 * Returns encryptedFile once it exists after streaming, and null on a null argument or any
	 * failure.
	 */
	private File createAESFile(File srcFile, File encryptedFile, SecretKey key) {
		if(srcFile == null || encryptedFile == null || key == null) {
			return null;
		}
		
		// The extension is used only in log messages.
		String anExt = NSPathUtilities.pathExtension(encryptedFile.getName());
		
		Logger.debug("Creating the " + anExt + " file for: " + srcFile.getAbsolutePath() + " ...");
		
		OutputStream outputWriter = null;
		InputStream inputReader = null;
		CipherOutputStream cos = null;

		try {
			// "AES" leaves the mode and padding to the provider default; for the common SunJCE
			// default of ECB with PKCS5 padding, a 20000-byte file produces 20016 bytes.
			Cipher cipher = Cipher.getInstance("AES");
			
			int bufl;
			String textLine = null;
			byte [] buf = new byte[8192];
			cipher.init(Cipher.ENCRYPT_MODE, key);
			inputReader = new FileInputStream(srcFile);
			outputWriter = new FileOutputStream(encryptedFile);
			cos = new CipherOutputStream(outputWriter, cipher);
			// Each read of up to 8192 bytes is encrypted as it is written; a 20000-byte file takes
			// reads of 8192, 8192 and 3616 bytes.
			while ((bufl = inputReader.read(buf)) != -1)
				cos.write(buf, 0, bufl);
		}
		catch(Throwable t) {
			Logger.error("An error occurred while writing the " + anExt + " file.",t);
			return null;
		}
		finally {
			try {
				if(inputReader != null) {
					inputReader.close();
				}
				// Closing the cipher stream writes the final padded block, so the encrypted file
				// is incomplete until this close succeeds.
				if(cos != null) {
					cos.flush();
					cos.close();
				}
				// The cipher stream's close already closed this underlying stream, and flushing
				// and closing it again has no further effect.
				if(outputWriter != null) {
					outputWriter.flush();
					outputWriter.close();
				}
			}
			catch(Throwable t) {
				Logger.error("An error occurred while closing the " + anExt + " file.", t);
				return null;
			}
		}
		
		if(encryptedFile != null && encryptedFile.exists()) {
			Logger.debug("Successfully created the " + anExt + " file: " + encryptedFile.getName());
			return encryptedFile;
		} else {
			Logger.error("An unknown error occurred when writing encrypted file: " + srcFile.getAbsolutePath());
		}
		
		return null;
	}

	/**
	 * Builds the plist as one string: CertificateVersion is empty when the version is null, and a
	 * Compression entry is added only for a non-empty compressionType.
	 */
	private String generatePlist(byte[] encryptedBytes, String compressionType) {
		Logger.debug("Generating plist XML ...");
		if(encryptedBytes == null) {
			return null;
		}
		String versionString = certificateVersion();
		if(versionString == null) {
			versionString = "";
		}
		
		boolean includeCompression = false;
		if(compressionType != null && compressionType.length() > 0) {
			includeCompression = true;
		}
		
		Base64 aBase64 = new Base64();
		String encryptedBytesString = new String(aBase64.encodeBase64(encryptedBytes));
		if(encryptedBytesString == null) {
			Logger.error("Could not finish generating the plist XML because an error occurred while retrieving the encrypted bytes data.");
			return null;
		}
		Logger.extreme("encrypted aes key string: " + encryptedBytesString);
		Logger.extreme("encrypted aes key raw bytes: " + new String(encryptedBytes));

		StringBuffer aBuffer = new StringBuffer("");
		aBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    aBuffer.append("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
	    aBuffer.append("<plist version=\"1.0\">");
	    aBuffer.append("<dict>");
	    aBuffer.append("<key>Client</key>");
	    // An unset system property is appended as the text "null" by string concatenation.
	    aBuffer.append("<string>" + System.getProperty("projectName") + "</string>");
	    aBuffer.append("<key>ClientVersion</key>");
	    aBuffer.append("<string>" + System.getProperty("versionNumber") + "</string>");
	    aBuffer.append("<key>CertificateVersion</key>");
	    aBuffer.append("<string>" + versionString + "</string>");
	    aBuffer.append("<key>PrivateKeyEncrypted</key>");
	    aBuffer.append("<string>");
	    aBuffer.append(encryptedBytesString);
	    aBuffer.append("</string>");
	    if(includeCompression) {
	    	aBuffer.append("<key>Compression</key>");
	    	aBuffer.append("<string>" + compressionType + "</string>");
	    }
	    aBuffer.append("</dict>");
	    aBuffer.append("</plist>");
	    
	    String xml = null;
	    byte[] plistXMLBytes = null;
	    
	    // Converting the string to UTF-8 bytes and back returns the same text. If it throws, xml
	    // stays null and createInfoFile returns null.
	    try {
	    	String xmlWithoutEncoding = aBuffer.toString();
	    	plistXMLBytes = xmlWithoutEncoding.getBytes("UTF-8");
	    	xml = new String(plistXMLBytes, "UTF-8");
	    } catch(Throwable t) {
	    	plistXMLBytes = null;
	    	Logger.error("An error occurred while generating the plist XML.", t);
	    }
	    
		Logger.debug("Successfully generated the plist XML.");
		return xml;
	}
	
	/**
	 * The outcome is memoized per instance, so a provider added after the first call is not seen
	 * until setupSharedInstance creates a new instance.
	 */
	public boolean validEncryptionAlgorithm() {
		if(validEncryptionAlgorithmHasBeenChecked) {
			return validEncryptionAlgorithm;
		}
		
    	try {
	    	Cipher.getInstance(rsaEncryptionAlgorithm);
	    	validEncryptionAlgorithm = true;
	    	validEncryptionAlgorithmHasBeenChecked = true;
	    } catch (NoSuchAlgorithmException nsae) {
    		Logger.debug("No provider found for encryption algorithm so encryption will not be performed.");
    		validEncryptionAlgorithm = false;
    		validEncryptionAlgorithmHasBeenChecked = true;
    	} catch(Throwable t) {
    		Logger.debug("The encryption algorithm could not be verified so encryption will not be performed.", t);
    		validEncryptionAlgorithm = false;
    		validEncryptionAlgorithmHasBeenChecked = true;
    	}

		return validEncryptionAlgorithm;
	}
	
	
	
}
