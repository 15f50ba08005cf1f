/*
 * Wraps data in an authenticated AES-128 CBC envelope and returns it as Base64 text bytes. Encrypt
 * prepends a 28-byte HMAC of the plaintext, encrypts HMAC and data with PKCS5 padding, and
 * Base64-encodes the result. Decrypt reverses each step and returns null when the stored HMAC does
 * not match one recomputed over the recovered data. The key-material constructor or Init must run
 * first, because both directions use the encryptor, decryptor and HMAC key that Init sets up;
 * clearSensitiveData wipes all three.
 */
package com.talbevel.util;

import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

import java.util.Arrays;

public class AesCryptoProviderString
{
	/**
	 * HMAC key used by both Encrypt and Decrypt; null until Init succeeds and null again after
	 * clearSensitiveData.
	 */
	private byte[] m_hmacKey = null;
	private JSAFE_SymmetricCipher encryptor = null;
	private JSAFE_SymmetricCipher decryptor = null;

	// if m_isReady is true, then 
	//   encryptor contains an initialized AES128 encryption object
	//    decryptor contains an initialized AES128 decryption object
	private final static int DEFAULT_KEY_STRENGTH = 128; //note -- keyStrength IS NOT IMPLEMENTED.  it is ignored.
	private final static int AES128_KEY_SIZE = 16;
	private final static int AES_BLOCK_SIZE = 16;
	private final static int HMAC_KEY_MIN = 16;
	private final static int HMAC_SIZE = 28;
	private final static String algoCrypt = "AES128/CBC/PKCS5Padding";
	
	/**
	 * Set true only by the key-material constructor when Init returns 0, and reset by
	 * clearSensitiveData.
	 */
	private boolean m_isReady;
	private byte[] m_IV;

	public AesCryptoProviderString()
	{
		m_isReady = false;
	}

	public AesCryptoProviderString (byte[] keyMaterial)
	{
		byte[] ivData;
		byte[] keyData;
		byte[] hmacKeyData;
		m_isReady = false;

		// The layout is IV in bytes 0-15, AES key in bytes 16-31 and HMAC key data from byte 32
		// on, so 48 bytes is the least that gives Init the 16-byte HMAC key it requires.
		if ((null == keyMaterial) || (keyMaterial.length < 48))
			return;
		ivData = new byte[AES_BLOCK_SIZE];
		keyData = new byte[AES_BLOCK_SIZE];
		hmacKeyData = new byte[keyMaterial.length - 2*AES_BLOCK_SIZE];

		try
		{
			System.arraycopy(keyMaterial, 0*AES_BLOCK_SIZE, ivData, 0, AES_BLOCK_SIZE);
			System.arraycopy(keyMaterial, 1*AES_BLOCK_SIZE, keyData, 0, AES_BLOCK_SIZE);
			System.arraycopy(keyMaterial, 2*AES_BLOCK_SIZE, hmacKeyData, 0, hmacKeyData.length);

			// A nonzero code or a thrown error both leave m_isReady false.
			int result = Init(ivData, keyData, DEFAULT_KEY_STRENGTH, hmacKeyData);
			if (0 == result)
				m_isReady = true;
		}
		catch (Throwable t)
		{
			m_isReady = false;
		}
		// The local copies are wiped whether or not Init succeeded.
		Utils.Zeroize(ivData);
		Utils.Zeroize(keyData);
		Utils.Zeroize(hmacKeyData);
	}

	/**
	 * Returns 0 on success, -1 when any array is null or shorter than its minimum, and -13 when
	 * the crypto library throws, in which case all state is cleared. Only the first 16 bytes of
	 * key and IV are read.
	 */
	public int Init(byte[] IV, byte[] key, int keyStrength, byte[] hmacKey)
	{
		int result = -2;
		int byteCount;
		JSAFE_SecretKey key_ = null;

		if ((null == IV) || (AES_BLOCK_SIZE > IV.length) ||
			(null == key) || (AES_BLOCK_SIZE > key.length) ||
			(null == hmacKey) || (HMAC_KEY_MIN > hmacKey.length))
			return -1;

		try
		{
			// m_hmacKey is filled from the leading bytes of key; hmacKey itself is not used
			byteCount = (key.length + 7)/8;
			m_hmacKey = new byte[byteCount];
			System.arraycopy(key, 0, m_hmacKey, 0, byteCount);

			// One key object is loaded, used for the encryptor and wiped, then loaded again for
			// the decryptor, because its clearSensitiveData erases the key bytes in between.
			key_ = JSAFE_SecretKey.getInstance("AES", "Java");
			key_.setSecretKeyData(key, 0, AES128_KEY_SIZE);
			encryptor = JSAFE_SymmetricCipher.getInstance(algoCrypt, "Java");
			encryptor.setIV(IV, 0, AES_BLOCK_SIZE);
			encryptor.encryptInit(key_);
			key_.clearSensitiveData();
			key_.setSecretKeyData(key, 0, AES128_KEY_SIZE);
			decryptor = JSAFE_SymmetricCipher.getInstance(algoCrypt, "Java");
			decryptor.setIV(IV, 0, AES_BLOCK_SIZE);
			decryptor.decryptInit(key_);
			result = 0;

			if (null != key_)
				key_.clearSensitiveData();
		}
		catch (Throwable t)
		{
			result = -13;
			clearSensitiveData();
		}

		return result;
	}

	public void clearSensitiveData()
	{
		if (null != encryptor)
		{
			encryptor.clearSensitiveData();
			encryptor = null;
		}
		if (null != decryptor)
		{
			decryptor.clearSensitiveData();
			decryptor = null;
		}
		Utils.Zeroize(m_hmacKey);
		m_hmacKey = null;
		m_isReady = false;
	}

	/**
	 * Raw ciphertext size before Base64: 28 HMAC bytes plus n, rounded up to a multiple of 16,
	 * with a whole extra block when already aligned, as PKCS5 padding does. For n = 4, 28+4 = 32
	 * and (32+16) masked gives 48; for n = 0, (28+16) masked gives 32. The mask also clears the
	 * sign bit.
	 */
	public static int GetLength(int n)
	{
		int dataLength = HMAC_SIZE;
		if (n > 0)
			dataLength += n;
		// round up to the next whole AES block
		dataLength = (dataLength + AES_BLOCK_SIZE) & 0x7ffffff0;
		return dataLength;
	}

	public byte[] Encrypt (byte[] inBuff, int offset, int length)
	{
		// A null buffer is accepted only with length 0, which yields a message holding just the
		// HMAC and padding.
		if (((null == inBuff) && (length > 0)) || (length < 0) ||
			((null != inBuff) && (length > inBuff.length)))
			return null;

		byte[] hmac = null;
		byte[] outputBuff = null;
		byte[] returnValue = null;
		int byteCount = 0;

		try
		{
			// compute HMAC over length bytes of plaintext in inBuff from offset
			hmac = DigestSha256.getHMAC(m_hmacKey, inBuff, offset, length);

			// plaintext is hmac(28) || data
			byteCount = 0;
			byteCount = byteCount + HMAC_SIZE;
			byteCount = byteCount + length;

			// The cipher sizes the buffer for HMAC plus data, including the padding block that
			// encryptFinal adds.
			outputBuff = new byte[encryptor.getOutputBufferSize(byteCount)];

			byteCount = 0;
			// encrypt HMAC first
			byteCount = byteCount + encryptor.encryptUpdate(hmac, 0, HMAC_SIZE, outputBuff, byteCount);
			// then the data
			byteCount = byteCount + encryptor.encryptUpdate(inBuff, offset, length, outputBuff, byteCount);
			// add the final padded block
			byteCount = byteCount + encryptor.encryptFinal(outputBuff, byteCount);
			if (outputBuff.length != byteCount)
			{
				Utils.Zeroize(returnValue);
				returnValue = null;
			}

			// Base64 makes the binary ciphertext printable; any library failure here or above is
			// caught and yields null.
			JSAFE_Recode encoder = JSAFE_Recode.getInstance("Base64-0", "Java");

			encoder.encodeInit();
			byte[] buff = new byte[encoder.getOutputBufferSize(outputBuff.length)];
			byteCount = encoder.encodeUpdate(outputBuff, 0, outputBuff.length, buff, 0);
			byteCount = byteCount + encoder.encodeFinal(buff, byteCount);
			returnValue = new byte[byteCount];
			System.arraycopy(buff, 0, returnValue, 0, byteCount);
		}
		catch (Throwable t)
		{
			Utils.Zeroize(returnValue);
			returnValue = null;
		}

		Utils.Zeroize(hmac);
		hmac = null;
		return returnValue;
	}
	
	public byte[] Decrypt (byte[] inBuff, int offset, int length)
	{
		// The length counts encoded Base64 bytes, not ciphertext bytes; anything shorter than 48
		// returns null at once.
		if ((null != inBuff) && (length <= inBuff.length) && (48 <= length))
		{
			byte[] hmac = null;
			byte[] hmac2 = null;
			byte[] inputBuff = null;
			byte[] outputBuff = null;
			byte[] temp = null;
			int byteCount = 0;
	
			try
			{
				JSAFE_Recode decoder = JSAFE_Recode.getInstance("Base64-0", "Java");
	
				decoder.decodeInit();
				byte[] buff = new byte[decoder.getOutputBufferSize(length)];
				byteCount = decoder.decodeUpdate(inBuff, offset, length, buff, 0);
				byteCount = byteCount + decoder.decodeFinal(buff, byteCount);
				decoder.clearSensitiveData();
				decoder = null;
				inputBuff = buff;
				buff = null;
				// decodedCount is the number of raw ciphertext bytes recovered from the Base64
				// text.
				int decodedCount = byteCount;
	
				// allocate space for decrypted hmac(28) || data
				outputBuff = new byte[decryptor.getOutputBufferSize(decodedCount)];
	
				byteCount = 0;
				byteCount = byteCount + decryptor.decryptUpdate(inputBuff, 0, decodedCount, outputBuff, byteCount);
				byteCount = byteCount + decryptor.decryptFinal(outputBuff, byteCount);
	
				// read HMAC from outputBuff
				hmac = new byte[HMAC_SIZE];
				System.arraycopy(outputBuff, 0, hmac, 0, HMAC_SIZE);
				// which data begins immediately afterward
				byteCount = byteCount - HMAC_SIZE;
				inputBuff = new byte[byteCount];
				System.arraycopy(outputBuff, HMAC_SIZE, inputBuff, 0, byteCount);
	
				// compute hmac2, and compare to hmac
				hmac2 = DigestSha256.getHMAC(m_hmacKey, inputBuff, 0, byteCount);
	
				// Only the first 28 bytes of the recomputed value are compared, matching the 28
				// bytes Encrypt stored.
				temp = new byte[HMAC_SIZE];
				System.arraycopy(hmac2, 0, temp, 0, HMAC_SIZE);
				if (!Arrays.equals(hmac, temp))
					throw new Exception ("Bad HMAC value");
			}
			catch (Exception e)
			{
				// Any decoding or decryption error, or an HMAC mismatch, makes the method return
				// null.
				inputBuff = null;
			}
			finally
			{
				Utils.Zeroize(hmac2);
				hmac2 = null;
			}
	
			return inputBuff;
		}
		else
		{
			return null;
		}
	}
}
