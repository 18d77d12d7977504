package com.talveno.mobilize.cryptoapi;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passphrase-keyed encryption of strings and byte buffers, with an optional salt. A service must
 * be initialised with one of the initEncryption or initDecryption overloads before encrypt,
 * decrypt or the buffer methods are used. To reverse each other, the encrypting and decrypting
 * sides must use the same passphrase and either the same salt string or no salt on both sides. The
 * salt is passed as a string, and generateSalt returns one in that form. The buffer methods and
 * finalizeBuffer return how many bytes they wrote to the output buffer. A ShortBufferException
 * means the output buffer was too small for the result. The init methods report lookup, key and
 * parameter failures as checked exceptions, so a caller must handle them before the service can be
 * used at all.
 */
public interface CryptoService {

    
	/**
	 * This method will initialize the encryption process
	 * with the specified passPhrase and salt string.
	 * This method should always be called before encrypt().
	 *
	 * @param passPhrase - the secret pass phrase
	 * @param salt - the salt string to be added to the passphrase in order to secure the encryption
	 *
	 * @throws NoSuchAlgorithmException - No such algorithm found on provider
	 * @throws NoSuchProviderException - No security provider exception
	 * @throws NoSuchPaddingException - No such padding algorithm exception
	 * @throws InvalidKeyException - Invalid key exception
	 * @throws InvalidKeySpecException - Invalid key specification exception
	 * @throws InvalidAlgorithmParameterException - Invalid algorithm parameter exception
	 * @throws UnsupportedEncodingException - unsupported encoding used for the specified passPhrase
	 */

	public void initEncryption(String passPhrase, String salt)
	        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidKeySpecException, UnsupportedEncodingException;

	/**
	 * This method will initialize the encryption process
	 * with the specified passPhrase and without a salt string.
	 * This method should always be called before encrypt().
	 *
	 * @param passPhrase - the secret pass phrase
	 *
	 * @throws NoSuchAlgorithmException - No such algorithm found on provider
	 * @throws NoSuchProviderException - No security provider exception
	 * @throws NoSuchPaddingException - No such padding algorithm exception
	 * @throws InvalidKeyException - Invalid key exception
	 * @throws InvalidKeySpecException - Invalid key specification exception
	 * @throws InvalidAlgorithmParameterException - Invalid algorithm parameter exception
	 * @throws UnsupportedEncodingException - unsupported encoding used for the specified passPhrase
	 */

	public void initEncryption(String passPhrase)
	        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidKeySpecException, UnsupportedEncodingException;

	/**
	 * This method will initialize the decryption process
	 * with the specified passPhrase and salt string.
	 * This method should always be called before decrypt().
	 *
	 * @param passPhrase - the secret pass phrase
	 * @param salt - the salt string to be added to the passphrase
	 * @throws NoSuchAlgorithmException - No such algorithm found on provider
	 * @throws NoSuchProviderException - No security provider exception
	 * @throws NoSuchPaddingException - No such padding algorithm exception
	 * @throws InvalidKeyException - Invalid key exception
	 * @throws InvalidKeySpecException - Invalid key specification exception
	 * @throws InvalidAlgorithmParameterException - Invalid algorithm parameter exception
	 * @throws UnsupportedEncodingException - unsupported encoding used for the specified passPhrase
	 */
	public void initDecryption(String passPhrase, String salt)
	        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidKeySpecException, UnsupportedEncodingException;

	/**
	 * This method will initialize the decryption process
	 * with the specified passPhrase and without a salt string.
	 * This method should always be called before decrypt().
	 *
	 * @param passPhrase - the secret pass phrase
	 * @throws NoSuchAlgorithmException - No such algorithm found on provider
	 * @throws NoSuchProviderException - No security provider exception
	 * @throws NoSuchPaddingException - No such padding algorithm exception
	 * @throws InvalidKeyException - Invalid key exception
	 * @throws InvalidKeySpecException - Invalid key specification exception
	 * @throws InvalidAlgorithmParameterException - Invalid algorithm parameter exception
	 * @throws UnsupportedEncodingException - unsupported encoding used for the specified passPhrase
	 */
	public void initDecryption(String passPhrase)
	        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidKeySpecException, UnsupportedEncodingException;

	/**
	 * This method encrypts the plain text value.
	 *
	 * @param textToEncrypt - the plain text to encrypt
	 * @return - the cipher text to return after the encryption
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws UnsupportedEncodingException
	 */
	public String encrypt(String textToEncrypt) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException;

	/**
	 * This method decrypts the cipher text value.
	 * @param textToDecrypt - the cipher text to decrypt
	 * @return - the plain text to return after the decryption
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws UnsupportedEncodingException
	 */
	public String decrypt(String textToDecrypt) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException;

    /**
     * Encrypt the contents of the input buffer to the output buffer.
     *
     * @param inputBuffer
     *            the input buffer to encrypt.
     * @param inputOffset
     *            the offset into the buffer where the data starts
     * @param inputLength
     *            the length of the data to encrypt.
     * @param outputBuffer
     *            the encrypted output buffer.
     * @return the number of bytes written to the output buffer
     * @throws ShortBufferException
     *             if the encrypted output buffer was not big enough to hold the
     *             complete data to encrypt.
     * @throws IllegalBlockSizeException
     *             the length of the data to encrypt is required to be a
     *             multiple of the block size.
     * @throws BadPaddingException
     *             gets thrown if the data to encrypt is padded and does not
     *             match the internal requirement.
     */
    public int encryptBuffer(ByteBuffer inputBuffer, int inputOffset, int inputLength, ByteBuffer outputBuffer)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

    /**
     * Encrypt the contents of the input buffer to the output buffer.
     *
     * @param inputBuffer
     *            the input buffer to encrypt.
     * @param outputBuffer
     *            the encrypted output buffer.
     * @return the number of bytes written to the output buffer
     * @throws ShortBufferException
     *             if the encrypted output buffer was not big enough to hold the
     *             complete data to encrypt.
     * @throws IllegalBlockSizeException
     *             the length of the data to encrypt is required to be a
     *             multiple of the block size.
     * @throws BadPaddingException
     *             gets thrown if the data to encrypt is padded and does not
     *             match the internal requirement.
     */
    public int encryptBuffer(ByteBuffer inputBuffer, ByteBuffer outputBuffer)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	/**
	 * Decrypt the contents of the input buffer to the output buffer.
	 *
	 * @param inputBuffer
	 *            the encrypted input buffer.
	 * @param inputOffset
     *            the offset into the buffer where the data starts
     * @param inputLength
     *            the length of the data to decrypt.
	 * @param outputBuffer
	 *            the decrypted output buffer.
	 * @return the number of bytes written to the output buffer
	 * @throws ShortBufferException
	 *             if the decrypted output buffer was not big enough to hold the
	 *             complete data to decrypt.
	 * @throws IllegalBlockSizeException
	 *             the length of the data to decrypt is required to be a
	 *             multiple of the block size.
	 * @throws BadPaddingException
	 *             gets thrown if the data to decrypt is padded and does not
	 *             match the internal requirement.
	 */
	public int decryptBuffer(ByteBuffer inputBuffer, int inputOffset, int inputLength, ByteBuffer outputBuffer)
	        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	/**
	 * Decrypt the contents of the input buffer to the output buffer.
	 *
	 * @param inputBuffer
	 *            the encrypted input buffer.
	 * @param outputBuffer
	 *            the decrypted output buffer.
	 * @return the number of bytes written to the output buffer
	 * @throws ShortBufferException
	 *             if the decrypted output buffer was not big enough to hold the
	 *             complete data to decrypt.
	 * @throws IllegalBlockSizeException
	 *             the length of the data to decrypt is required to be a
	 *             multiple of the block size.
	 * @throws BadPaddingException
	 *             gets thrown if the data to decrypt is padded and does not
	 *             match the internal requirement.
	 */
	public int decryptBuffer(ByteBuffer inputBuffer, ByteBuffer outputBuffer)
	        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	/**
	 * Finalize the buffer
	 *
	 * @param outputBuffer
	 *            the finalized output buffer.
	 * @return the number of bytes written to the output buffer
	 * @throws ShortBufferException
	 *             if the finalized output buffer was not big enough to hold the data
	 *             produced by the operation
	 * @throws IllegalBlockSizeException
	 *             the length of data provided to a block cipher is not a
	 *             multiple of the block size
	 * @throws BadPaddingException
	 *             gets thrown if the data to decrypt is padded and does not
	 *             match the internal requirement.
	 */
	public int finalizeBuffer(ByteBuffer outputBuffer)
	        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	/**
	 * Computes the secret key spec
	 * @param passPhrase - the pass phrase used to build up the key
	 * @throws NoSuchAlgorithmException - No such algorithm found on provider
	 * @throws NoSuchPaddingException - No such padding algorithm exception
	 * @throws InvalidKeyException - Invalid key exception
	 * @throws InvalidAlgorithmParameterException - Invalid algorithm parameter exception

	 */
	public SecretKeySpec computeSecretKeySpec(String passPhrase) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException;

	/**
	 * Generates a random byte string to use as a salt for the passphrase
	 */
	public String generateSalt() throws Exception;
}
