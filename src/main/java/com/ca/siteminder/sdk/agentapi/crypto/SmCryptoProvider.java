/*
 * Wraps a symmetric JCE cipher behind one encrypt/decrypt interface, with the concrete algorithm
 * chosen by name in getInstance. A caller first calls one of the keyed init overloads. Init turns
 * raw key bytes into keys through an optional digest and a fixed-length cut or zero pad, picks an
 * IV, and lets the subclass set its parameters. The ciphers themselves are built lazily on the
 * first encrypt or decrypt call. Encryption can prepend a subclass digest to the plaintext and
 * Base64-encode the result, and decryption undoes those steps in reverse order and can check the
 * digest.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.resources.SmCryptoMessages;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.jsafe.provider.JsafeJCE;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class SmCryptoProvider implements SmAgentApiConstants
{
	private static final String CLASS_NAME = "SmCryptoProvider";
	
	/**
	 * Default for m_keySize: generateKeyData cuts or zero-pads derived key material to this many
	 * bytes.
	 */
	public static final int KEY_SIZE = 24;
	public static final int SESSION_KEY_SIZE = 48;
	/**
	 * Lowest keyStrength any keyed init overload accepts; smaller values are rejected before any
	 * key is set.
	 */
	public static final int MINIMAL_KEY_STRENGTH = 56;
	public static final int DEFAULT_KEY_STRENGTH = 128;
	
	protected static final String MESSAGES_CLASSNAME = SmCryptoMessages.getName();
	protected static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
	
	/***** Member data is subclass accessible *****/
	// Config data used in all subclasses
	protected String m_transformation = null;
	/**
	 * Algorithm name given to every SecretKeySpec built from raw bytes, and the exact value a
	 * supplied Key's getAlgorithm must equal.
	 */
	protected String m_algorithm = null;
	protected String m_digestAlg = null;
	/**
	 * When non-null, raw key bytes are hashed with this digest before being sized to m_keySize;
	 * when null they are used as given.
	 */
	protected String m_keyDigestAlg = null;
	protected int m_keyStrength = DEFAULT_KEY_STRENGTH;
	protected boolean m_verifyDigest = false;
	/**
	 * When true, encrypt returns Base64 text and decrypt expects Base64 input.
	 */
	protected boolean m_bAscii = false;
	protected int m_keySize = KEY_SIZE;
	
	// Crypto provider
	protected static JsafeJCE m_provider = new JsafeJCE();
	
	// Crypto objects
	protected byte[] m_initVector = null;
	/**
	 * Replaced by each init; a null IV is copied from one of these keys.
	 */
	protected Key m_encryptKey = null;
	protected Key m_decryptKey = null;
	/**
	 * Built on first use by getEncrypter/getDecrypter and reset to null by each init so new keys
	 * take effect.
	 */
	protected Cipher m_encrypter = null;
	protected Cipher m_decrypter = null;
	/**
	 * Number of leading decrypted bytes that decrypt treats as a digest; 0 means no digest prefix
	 * is expected. It must equal the length makeDigest returns when encrypting, or decrypt splits
	 * the plaintext in the wrong place.
	 */
	protected int m_digestLength = 0;
	
	// Flag indicating if Cipher.update() should be called or Cipher.doFinal()
	protected boolean m_bCipherCanDoFinal = true;
	
	
	/***** Public methods *****/
	public static SmCryptoProvider getInstance(String algorithm, String transformation, boolean isEncrypt) throws SmCryptoProviderException
	{
		// Maps an algorithm name to a concrete provider; an unknown name leaves provider null and
		// reaches the exception below. "AES-TLI" is built with the no-argument constructor, so
		// transformation and isEncrypt are not passed to it.
		SmCryptoProvider provider = null;
		
		if("RC2".equals(algorithm))
			provider = new SmRC2CryptoProvider(transformation, isEncrypt);
		else if("RC2/SHA".equals(algorithm))
			provider = new SmRC2SHA1CryptoProvider(transformation, isEncrypt);
		
		if("RC2/HmacSHA1".equals(algorithm))
			provider = new SmRC2HmacSHA1CryptoProvider(transformation, isEncrypt);
		else if("RC4/SHA".equals(algorithm))
			provider = new SmRC4SHA1CryptoProvider(transformation, isEncrypt);
		else if("DES3".equals(algorithm))
			provider = new SmDES3CryptoProvider(transformation, isEncrypt);
		else if(("AES-TLI".equals(algorithm))) {
			provider = new SmAesCryptoTliProvider();
		}
		
		if(null == provider)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_UNSUPPORTED_PROVIDER") + algorithm);
		
		return provider;
	}
	
	
	/**
	 * The four keyed overloads run the same steps and differ only in whether each key arrives as
	 * raw bytes or as a ready Key. Keys must be set before the IV because a null IV is copied from
	 * key bytes, and initParams runs last so subclasses see both keys and the IV. A
	 * GeneralSecurityException from any step is wrapped in SmCryptoProviderException.
	 */
	public void init(byte[] encryptKey, byte[] decryptKey, byte[] initVector, int keyStrength, boolean isSessionKey)
	throws SmCryptoProviderException
	{
		if(keyStrength < MINIMAL_KEY_STRENGTH)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_KEY_STRENGTH") + String.valueOf(keyStrength));
		
		try
		{
			m_keyStrength = keyStrength;
			
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Setting keys");
			setEncryptKey(encryptKey);
			setDecryptKey(decryptKey);
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Setting IV");
			setInitVector(initVector, isSessionKey);
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Initializing params");
			initParams();
			
			// Force new encrypter/decrypter to be retrieved on first use
			m_encrypter = null;
			m_decrypter = null;
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Init complete");
		}
		catch(GeneralSecurityException e)
		{
			throw new SmCryptoProviderException(e);
		}
	}
	
	
	/**
	 * Same steps as the byte-array overload; the encryption Key is checked against m_algorithm
	 * instead of being derived.
	 */
	public void init(Key encryptKey, byte[] decryptKey, byte[] initVector, int keyStrength, boolean isSessionKey)
	throws SmCryptoProviderException
	{
		if(keyStrength < MINIMAL_KEY_STRENGTH)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_KEY_STRENGTH") + String.valueOf(keyStrength));
		
		try
		{
			m_keyStrength = keyStrength;
			
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Setting keys");
			setEncryptKey(encryptKey);
			setDecryptKey(decryptKey);
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Setting IV");
			setInitVector(initVector, isSessionKey);
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Initializing params");
			initParams();
			
			// Force new encrypter/decrypter to be retrieved on first use
			m_encrypter = null;
			m_decrypter = null;
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Init complete");
		}
		catch(GeneralSecurityException e)
		{
			throw new SmCryptoProviderException(e);
		}
	}
	
	
	/**
	 * Same steps; here the decryption Key is checked against m_algorithm instead of being derived.
	 */
	public void init(byte[] encryptKey, Key decryptKey, byte[] initVector, int keyStrength, boolean isSessionKey)
	throws SmCryptoProviderException
	{
		if(keyStrength < MINIMAL_KEY_STRENGTH)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_KEY_STRENGTH") + String.valueOf(keyStrength));
		
		try
		{
			m_keyStrength = keyStrength;
			
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Setting keys");
			setEncryptKey(encryptKey);
			setDecryptKey(decryptKey);
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Setting IV");
			setInitVector(initVector, isSessionKey);
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Initializing params");
			initParams();
			
			// Force new encrypter/decrypter to be retrieved on first use
			m_encrypter = null;
			m_decrypter = null;
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Init complete");
		}
		catch(GeneralSecurityException e)
		{
			throw new SmCryptoProviderException(e);
		}
	}
	
	
	/**
	 * Same steps; both Keys are used as given after their algorithm names are checked.
	 */
	public void init(Key encryptKey, Key decryptKey, byte[] initVector, int keyStrength, boolean isSessionKey)
	throws SmCryptoProviderException
	{
		if(keyStrength < MINIMAL_KEY_STRENGTH)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_KEY_STRENGTH") + String.valueOf(keyStrength));
		
		try
		{
			m_keyStrength = keyStrength;
			
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Setting keys");
			setEncryptKey(encryptKey);
			setDecryptKey(decryptKey);
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Setting IV");
			setInitVector(initVector, isSessionKey);
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Initializing params");
			initParams();
			
			// Force new encrypter/decrypter to be retrieved on first use
			m_encrypter = null;
			m_decrypter = null;
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Init complete");
		}
		catch(GeneralSecurityException e)
		{
			throw new SmCryptoProviderException(e);
		}
	}

	public void init(byte[] encryptKey, int keyStrength) throws SmCryptoProviderException
	{ }
	
	
	public byte[] encrypt(byte[] input) throws SmCryptoProviderException
	{
		if(null == input)
		{
			Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "encrypt", "Invalid null input to encrypt");
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
		}
		
		return encrypt(input, input.length);
	}
	
	
	/**
	 * Input must be non-null with 1 <= length <= input.length, so an empty message is rejected
	 * rather than encrypted.
	 */
	public byte[] encrypt(byte[] input, int length) throws SmCryptoProviderException
	{
		byte[] output = null;
		if(null == input || length <= 0 || length > input.length)
		{
			Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "encrypt", "Invalid null input to encrypt");
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
		}
		if(Util.isLogEnabled())
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "encrypt", "Using crypto provider = " + getClass().getName() + ", on input length = " + length);
		
		try
		{
			// The cipher is created once and reused for later calls until the next init clears it.
			if(null == m_encrypter)
			{
				Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "encrypt", "Getting encrypter");
				m_encrypter = getEncrypter();
				Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "encrypt", "Got encrypter");
			}
			
			byte[] digest = null;
			byte[] bin = null;
			int offset = 0;
			// A null digest means the subclass adds no integrity prefix and the plaintext is
			// encrypted alone.
			digest = makeDigest(input, length, true);
			
			if(null != digest)
			{
				// Digest and message are fed as one stream into a buffer sized for both; e.g. a
				// 20-byte digest and a 10-byte message ask getOutputSize(30). offset counts the
				// bytes each update has written, so the second update and doFinal continue after
				// them.
				bin = new byte[m_encrypter.getOutputSize(digest.length + length)];
				offset = m_encrypter.update(digest, 0, digest.length, bin);
				offset += m_encrypter.update(input, 0, length, bin, offset);
				// When doFinal is not allowed, the cipher state is not reset between calls, so
				// successive messages continue one stream.
				if(m_bCipherCanDoFinal)
					m_encrypter.doFinal(bin, offset);
			}
			else
			{
				if(m_bCipherCanDoFinal)
					bin = m_encrypter.doFinal(input, 0, length);
				else
					bin = m_encrypter.update(input, 0, length);
			}
			
			// Base64 is applied after encryption, which is why decrypt decodes before decrypting.
			if(m_bAscii)
				output = base64encode(bin);
			else
				output = bin;
			
		}
		catch(GeneralSecurityException e)
		{
			throw new SmCryptoProviderException(e);
		}
		
		return output;
	}
	
	
	public byte[] decrypt(byte[] input) throws SmCryptoProviderException
	{
		if(null == input)
		{
			Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "decrypt", "Invalid null input to decrypt");
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
		}
		
		return decrypt(input, input.length);
	}
	
	
	public byte[] decrypt(byte[] input, int length) throws SmCryptoProviderException
	{
		byte[] digest = null;
		byte[] output = null;
		byte[] bin = null;
		
		if(null == input || length <= 0 || length > input.length)
		{
			Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "decrypt", "Invalid null input to decrypt");
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
		}
		if(Util.isLogEnabled())
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "decrypt", "Using crypto provider = " + getClass().getName() + ", on input length = " + length);
		
		try
		{
			if(null == m_decrypter)
			{
				Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "decrypt", "Getting decrypter");
				m_decrypter = getDecrypter();
				Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "decrypt", "Got decrypter");
			}
			
			// Decoding comes first, and length is reset to the decoded size because the Base64
			// text is longer than the ciphertext it carries.
			if(m_bAscii)
			{
				input = base64decode(input, length);
				length = input.length;
			}

			int digestLength = getDigestLength();
			
			// The decrypted buffer is split, with the first digestLength bytes taken as the digest
			// and the rest as the message; e.g. 30 decrypted bytes with a 20-byte digest leave a
			// 10-byte message.
			if(digestLength > 0)
			{
				digest = new byte[digestLength];
				
				if(m_bCipherCanDoFinal)
					bin = m_decrypter.doFinal(input, 0, length);
				else
					bin = m_decrypter.update(input, 0, length);
				
				// A plaintext shorter than the digest cannot hold the prefix, so it is rejected
				// before a negative array size could arise.
				if(bin.length < digest.length)
					throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
				output = new byte[bin.length - digest.length];
				System.arraycopy(bin, 0, digest, 0, digest.length);
				System.arraycopy(bin, digest.length, output, 0, output.length);
			}
			else
			{
				if(m_bCipherCanDoFinal)
					output = m_decrypter.doFinal(input, 0, length);
				else
					output = m_decrypter.update(input, 0, length);
			}
			
			// The digest is recomputed over the recovered message with isEncrypt false and
			// compared with MessageDigest.isEqual; on a mismatch the call fails and no plaintext
			// is returned.
			if(m_verifyDigest && !MessageDigest.isEqual(digest, makeDigest(output, false)))
				throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_DIGEST_MISMATCH"));
		}
		catch(GeneralSecurityException e)
		{
			throw new SmCryptoProviderException(e);
		}
		
		return output;
	}
	
	
	/**
	 * Uses a new JsafeJCE instance rather than the shared m_provider; an unknown digest name
	 * surfaces as an unwrapped NoSuchAlgorithmException.
	 */
	public static byte[] digest(byte[] input, String digestAlg) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance(digestAlg, new JsafeJCE());
		return digest.digest(input);
	}
	
	
	public static byte[] base64encode(byte[] input) throws SmCryptoProviderException
	{
		if(null == input)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
		
		return base64encode(input, input.length);
	}
	
	
	public static byte[] base64encode(byte[] input, int length)
	throws SmCryptoProviderException
	{
		// Same length rule as encrypt: a zero length or one past the array end is rejected.
		if(null == input || length <= 0 || length > input.length)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
		
		byte[] out = null;
		
		try
		{
			JSAFE_Recode r64 = JSAFE_Recode.getInstance("Base64-0", "Java");
			r64.encodeInit();
			// getOutputBufferSize is an upper bound, so the buffer may be larger than what
			// encodeUpdate and encodeFinal write; the copy below trims it to the bytes actually
			// produced.
			int predictedEncodedLength = r64.getOutputBufferSize(length);
			out = new byte[predictedEncodedLength];
			
			int encodedLength =  r64.encodeUpdate(input, 0, length, out, 0);
			encodedLength += r64.encodeFinal(out, encodedLength);
			
			if(encodedLength != out.length) // The predictedEncodedLength was a maximum and we need to unpad
			{
				byte[] temp = new byte[encodedLength];
				System.arraycopy(out, 0, temp, 0, encodedLength);
				out = temp;
			}
		}
		catch(JSAFE_Exception e)
		{
			throw new SmCryptoProviderException(e);
		}

		return out;
	}
	
	
	public static byte[] base64decode(byte[] input) throws SmCryptoProviderException
	{
		if(null == input)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
		
		return base64decode(input, input.length);
	}
	
	
	public static byte[] base64decode(byte[] input, int length)
	throws SmCryptoProviderException
	{
		if(null == input || length <= 0 || length > input.length)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));		
		
		byte[] out = null;
		
		try
		{

			JSAFE_Recode r64 = JSAFE_Recode.getInstance("Base64-0", "Java");
			r64.decodeInit();
			// As in base64encode, the predicted size is only a maximum, and the result is trimmed
			// to decodedLength.
			int predictedDecodedLength = r64.getOutputBufferSize(length);
			out = new byte[predictedDecodedLength];
			
			int decodedLength =  r64.decodeUpdate(input, 0, length, out, 0);
			decodedLength += r64.decodeFinal(out, decodedLength);
			
			if(decodedLength != out.length) // The predictedDecodedLength was a maximum and we need to unpad
			{
				byte[] temp = new byte[decodedLength];
				System.arraycopy(out, 0, temp, 0, decodedLength);
				out = temp;
			}
		}
		catch(JSAFE_Exception e)
		{
			throw new SmCryptoProviderException(e);
		}
		
		return out;
	}
	
	
	/***** Subclass implementations *****/
	abstract public Key generateKey() throws SmCryptoProviderException;
	
	
	/***** Subclass accessible methods *****/
	protected void setEncryptKey(byte[] encryptKey) throws NoSuchAlgorithmException, SmCryptoProviderException
	{
		// Raw bytes are not used directly: generateKeyData hashes and resizes them and the result
		// is tagged with m_algorithm, so the subclass must set m_algorithm, m_keySize and
		// m_keyDigestAlg before init.
		byte[] keyData = null;
		
		if(null == encryptKey)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_ENCRYPTION_KEY"));
			
		keyData = generateKeyData(encryptKey);
		m_encryptKey = new SecretKeySpec(keyData, m_algorithm);
	}
	
	
	protected void setDecryptKey(byte[] decryptKey) throws NoSuchAlgorithmException, SmCryptoProviderException
	{
		byte[] keyData = null;
		
		if(null == decryptKey)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_DECRYPTION_KEY"));
		
		keyData = generateKeyData(decryptKey);
		m_decryptKey = new SecretKeySpec(keyData, m_algorithm);
	}
	
	
	protected void setEncryptKey(Key encryptKey) throws SmCryptoProviderException
	{
		if(null == encryptKey)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_ENCRYPTION_KEY"));
		
		// A supplied Key is used as is, with no resizing, but its algorithm name must match
		// m_algorithm exactly under String.equals.
		if((null == encryptKey.getAlgorithm()) || (!encryptKey.getAlgorithm().equals(this.m_algorithm)))
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_KEY_ALGORITHM") + encryptKey.getAlgorithm());
		
		this.m_encryptKey = encryptKey;  
	}
	
	
	protected void setDecryptKey(Key decryptKey) throws SmCryptoProviderException
	{
		if(null == decryptKey)
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_DECRYPTION_KEY"));
		
		if((null == decryptKey.getAlgorithm()) || (!decryptKey.getAlgorithm().equals(this.m_algorithm)))
			throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_KEY_ALGORITHM") + decryptKey.getAlgorithm());

		this.m_decryptKey = decryptKey;  
	}	
	
	protected void setInitVector(byte[] iv, boolean isSessionKey)
	throws GeneralSecurityException, SmCryptoProviderException
	{
		// A caller IV is kept as given with no length check; only a null IV is derived.
		m_initVector = iv;
		
		if(null == m_initVector)
		{
			// With no IV, the first block of key bytes is reused: the encryption key when
			// isSessionKey is true, otherwise the decryption key. E.g. a block size of 8 and a
			// 24-byte key take bytes 0 to 7.
			int blockSize = getBlockSize();
			byte[] temp = null;
			if(isSessionKey)
				temp = m_encryptKey.getEncoded();
			else
				temp = m_decryptKey.getEncoded();
			
			if(null == temp || temp.length < blockSize)
			{
				// Report only the key length, never the key material
				throw new SmCryptoProviderException(c_bundle.getString("M_SMCRYPTO_INVALID_INIT_VECTOR") + (null == temp ? 0 : temp.length));
			}
			m_initVector = new byte[blockSize];
			System.arraycopy(temp, 0, m_initVector, 0, blockSize);
		}
	}
	
	
	/**
	 * Hook run at the end of every keyed init, after keys and IV are in place; empty here.
	 */
	protected void initParams() throws SmCryptoProviderException
	{ }
	
	
	/**
	 * Subclasses build these ciphers from m_encryptKey, m_decryptKey and m_initVector; encrypt and
	 * decrypt call them lazily.
	 */
	abstract protected Cipher getEncrypter() throws GeneralSecurityException, SmCryptoProviderException;
	abstract protected Cipher getDecrypter() throws GeneralSecurityException, SmCryptoProviderException;
	
	
	protected byte[] makeDigest(byte[] msg, boolean isEncrypt)
	throws GeneralSecurityException, SmCryptoProviderException
	{ return makeDigest(msg, msg.length, isEncrypt); }
	
	
	/**
	 * Returning null makes encrypt skip the digest prefix; a subclass that returns a digest must
	 * also set m_digestLength to its length.
	 */
	protected byte[] makeDigest(byte[] msg, int length, boolean isEncrypt)
	throws GeneralSecurityException, SmCryptoProviderException
	{ return null; }

	
	protected int getDigestLength()
	{
		return m_digestLength;
	}	
	
	
	/**
	 * A throwaway Cipher is made only to read the block size of m_transformation; under JCE a
	 * non-block cipher reports 0, which gives an empty derived IV.
	 */
	protected int getBlockSize() throws GeneralSecurityException
	{
		Cipher c = Cipher.getInstance(m_transformation, m_provider);
		return c.getBlockSize();
	}
	
	
	/**
	 * Example: with a 20-byte digest and m_keySize 24, the 20 digest bytes are copied and the last
	 * 4 bytes are zero; a 32-byte digest would be cut to its first 24 bytes. Returns null only for
	 * null input.
	 */
	protected byte[] generateKeyData(byte[] key) throws NoSuchAlgorithmException
	{
		if(null == key)
			return null;
		
		byte[] tempKey = new byte[this.m_keySize];
		byte[] digest = key;
		
		if(m_keyDigestAlg != null)
			digest = MessageDigest.getInstance(m_keyDigestAlg, m_provider).digest(key);
		
		if(digest.length >= this.m_keySize)
			System.arraycopy(digest, 0, tempKey, 0, this.m_keySize);
		else
		{
			System.arraycopy(digest, 0, tempKey, 0, digest.length);
			Arrays.fill(tempKey, digest.length, this.m_keySize, (byte)0);
		}
		
		return tempKey;
	}	
}
