package com.talveno.mobilize.cryptoapi.impl;

import com.talveno.mobilize.cryptoapi.CryptoService;
import com.talveno.mobilize.ddsclient.connection.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds at most one Cipher, in whichever mode the last init call set. Until an init method has
 * run, encrypt, decrypt and the buffer methods throw NullPointerException on the null cipher.
 */
public class AESCryptoServiceImpl implements CryptoService {
	// only one cipher (encryption or decryption) is maintained at a time, this field stores that instance.
	private Cipher cipher=null;

	/**
	 * @see CryptoService#initEncryption(String, String)
	 */
	@Override
	public void initEncryption(String passPhrase, String salt)
	        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException {

		//setup CTR mode
		initializeSaltedCipher(Cipher.ENCRYPT_MODE, passPhrase, salt);

	}

	/**
	 * @see CryptoService#initEncryption(String)
	 */
	@Override
	public void initEncryption(String passPhrase)
	        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException {

		//setup CTR mode
		initializeSaltedCipher(Cipher.ENCRYPT_MODE, passPhrase, null);

	}

	/**
	 * @see CryptoService#initDecryption(String, String)
	 */
	@Override
	public void initDecryption(String passPhrase, String salt)
	        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException {

		//setup CTR mode
		initializeSaltedCipher(Cipher.DECRYPT_MODE, passPhrase, salt);
	}

	/**
	 * @see CryptoService#initDecryption(String)
	 */
	@Override
	public void initDecryption(String passPhrase)
	        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException {

		//setup CTR mode
		initializeSaltedCipher(Cipher.DECRYPT_MODE, passPhrase, null);
	}

	/**
	 * @see CryptoService#computeSecretKeySpec(String)
	 */
	@Override
	public SecretKeySpec computeSecretKeySpec(String passPhrase) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {

		// The passphrase is doubled ten times, giving 1024 copies, and 16 characters are cut from
		// index 7. For "abc" the key text is "bcabcabcabcabcab". With ASCII characters those 16
		// characters give 16 bytes. An empty passphrase stays empty, so substring throws
		// StringIndexOutOfBoundsException.
		String keySpecification = "AES";

		//password size must be at least 16
		for (int i=0; i<10; i++) {
			passPhrase = passPhrase + passPhrase;
		}

		int start=7;

		passPhrase = passPhrase.substring(start, start + 16);

		//generate the SecretKeySpec
		SecretKeySpec secretKey = new SecretKeySpec(passPhrase.getBytes(), keySpecification);

		return secretKey;

	}

	/**
	 * This method initializes the cached cipher with the passPhrase
	 * @param cipherMode - javax.crypto.Cipher Mode
	 * @param passPhrase - password to initialize the cached cipher
	 * @param salt - the salt string to be added to the passphrase
	 * @throws NoSuchAlgorithmException - No such algorithm found on provider
	 * @throws NoSuchPaddingException - No such padding algorithm exception
	 * @throws InvalidKeyException - Invalid key exception
	 * @throws InvalidKeySpecException - Invalid key specification exception
	 * @throws InvalidAlgorithmParameterException - Invalid algorithm parameter exception
	 * @throws UnsupportedEncodingException - unsupported encoding used for the specified passPhrase
	 */
	protected void initializeSaltedCipher(int cipherMode, String passPhrase, String salt)
	        throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, UnsupportedEncodingException {

		// CTR with no padding gives output as long as the input, so the data need not be a
		// multiple of the block size.
		String cipherAlgorithm = "AES/CTR/NoPadding";
		byte[] ivBytes = "1234567812345678".getBytes();

		// The key is derived before the cipher is replaced, so a derivation or lookup failure
		// leaves the previous cipher in place. A failure inside init comes after the field is
		// already overwritten.
		SecretKey secret = generateSecretKey(passPhrase, salt);

		cipher = Cipher.getInstance(cipherAlgorithm);
		cipher.init(cipherMode, secret, new IvParameterSpec(ivBytes));

	}

	/**
	 *
	 * This method generate a secret key from a passphrase and salt string
	 *
	 * @param passPhrase - pass phrase string
	 * @param salt - salt string to add to the passphrase
	 *
	 * @return secret - the secret key
	 * @throws NoSuchAlgorithmException - No such algorithm found on provider
	 * @throws NoSuchPaddingException - No such padding algorithm exception
	 * @throws InvalidKeyException - Invalid key exception
	 * @throws InvalidKeySpecException - Invalid key specification exception
	 * @throws InvalidAlgorithmParameterException - Invalid algorithm parameter exception
	 * @throws UnsupportedEncodingException - unsupported encoding used for the specified passPhrase
	 */
	protected SecretKey generateSecretKey(String passPhrase, String salt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException {

		String keySpecification = "AES";
		// PBKDF2 with HMAC-SHA1, 1000 iterations and a 128-bit result gives a 16-byte AES key.
		int count = 1000;

		PBEKeySpec pbeKeySpec = null;

		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

		if (salt != null) {

			// The salt string's default-charset bytes become the PBKDF2 salt. An empty salt makes
			// SecretKeySpec throw IllegalArgumentException.
			SecretKeySpec secretKeySpec = new SecretKeySpec(salt.getBytes(), keySpecification);

			pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray(), secretKeySpec.getEncoded(), count, 128);

		} else {

			// Without a salt, the passphrase's own UTF-8 bytes are the salt, so the key depends
			// only on the passphrase. An empty passphrase gives an empty salt, which PBEKeySpec
			// rejects with IllegalArgumentException.
			pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray(), passPhrase.getBytes("UTF-8"), count, 128);

		}

		SecretKey tmp = factory.generateSecret(pbeKeySpec);

		// The factory's key is tagged with the PBKDF2 algorithm; re-wrapping its bytes as "AES"
		// lets Cipher accept it.
		SecretKey secret = new SecretKeySpec(tmp.getEncoded(), keySpecification);

		return secret;
	}

    /**
     * @see javax.crypto.Cipher#doFinal(byte[], int, int, byte[])
     */
    private int processBuffer(ByteBuffer inputBuffer, int inputOffset, int inputLength, ByteBuffer outputBuffer) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {

        // extract the arrays that back the incoming/outgoing buffers
        byte[] inByte = inputBuffer.array();
        // Both buffers must be array-backed and writable. Offset and length index the backing
        // array directly, ignoring position, and output always starts at index 0.
        byte[] outByte = outputBuffer.array();

        // now run the cipher
        int byteWritten = cipher.doFinal(inByte, inputOffset, inputLength, outByte);

        // update the output buffer position with byteWritten
        if (byteWritten > 0) {
            // Only the position moves, to the byte count written; the limit is unchanged. When
            // nothing was written, the position is left untouched.
            outputBuffer.position(byteWritten);
        }

        // doFinal returns the cipher to its initialised state, so every call starts again from the
        // beginning of the key stream. Decryption therefore has to use the same chunks that
        // encryption used.
        return byteWritten;
    }

	/**
	 * @see com.talveno.mobilize.cryptoapi.CryptoService#decryptBuffer(java.nio.ByteBuffer, int, int, java.nio.ByteBuffer)
	 */
	@Override
	public int decryptBuffer(ByteBuffer inputBuffer, int inputOffset, int inputLength, ByteBuffer outputBuffer) throws ShortBufferException,
	        IllegalBlockSizeException, BadPaddingException {

		return processBuffer(inputBuffer, inputOffset, inputLength, outputBuffer);
	}

	/**
	 * @see com.talveno.mobilize.cryptoapi.CryptoService#decryptBuffer(java.nio.ByteBuffer, java.nio.ByteBuffer)
	 */
	@Override
	public int decryptBuffer(ByteBuffer inputBuffer, ByteBuffer outputBuffer) throws ShortBufferException,
	IllegalBlockSizeException, BadPaddingException {

		// This overload reads from index 0 up to the limit, whatever the current position.
		return processBuffer(inputBuffer, 0, inputBuffer.limit(), outputBuffer);
	}

	/**
	 * @see com.talveno.mobilize.cryptoapi.CryptoService#encryptBuffer(java.nio.ByteBuffer, int, int, java.nio.ByteBuffer)
	 */
	@Override
	public int encryptBuffer(ByteBuffer inputBuffer, int inputOffset, int inputLength, ByteBuffer outputBuffer)
	        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

		return processBuffer(inputBuffer, inputOffset, inputLength, outputBuffer);
	}

	/**
	 * @see com.talveno.mobilize.cryptoapi.CryptoService#encryptBuffer(java.nio.ByteBuffer, java.nio.ByteBuffer)
	 */
	@Override
	public int encryptBuffer(ByteBuffer inputBuffer, ByteBuffer outputBuffer) throws ShortBufferException,
	        IllegalBlockSizeException, BadPaddingException {

		// This overload reads from index 0 up to the limit, whatever the current position.
		return processBuffer(inputBuffer, 0, inputBuffer.limit(), outputBuffer);
	}

	/**
	 * @see com.talveno.mobilize.cryptoapi.CryptoService#finalizeBuffer(java.nio.ByteBuffer)
	 */
	@Override
	public int finalizeBuffer(ByteBuffer outputBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

		// nothing to finalize, no bytes are written

		return 0;
	}

	/**
	 * Generate a random 8-byte salt.
	 *
	 * @return the Base64-encoded salt.
	 * @throws NoSuchAlgorithmException
	 */
	@Override
	public String generateSalt() throws NoSuchAlgorithmException {

		byte[] salt = new byte[8];
		// getInstance throws NoSuchAlgorithmException when no provider offers SHA1PRNG.
		SecureRandom saltGen = SecureRandom.getInstance("SHA1PRNG");

		saltGen.nextBytes(salt);

		// Callers pass this Base64 text as the salt, so its characters, not the 8 raw bytes, feed
		// key derivation.
		return new String(Base64.encode(salt));
	}

	/**
	 * @see CryptoService#encrypt(String)
	 */
	@Override
	public String encrypt(String textToEncrypt) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException{

		// The plaintext is encoded as UTF-8 before encryption, and the cipher bytes are returned
		// as Base64 text.
		byte[] encryptedValue = this.cipher.doFinal(textToEncrypt.getBytes("UTF-8"));

		return Base64.encode(encryptedValue);
	}

	/**
	 * @see CryptoService#decrypt(String)
	 */
	@Override
	public String decrypt(String textToDecrypt) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException{

		byte[] decryptedValue = this.cipher.doFinal(textToDecrypt.getBytes("UTF-8"));

		return Base64.encode(decryptedValue);
	}
}
