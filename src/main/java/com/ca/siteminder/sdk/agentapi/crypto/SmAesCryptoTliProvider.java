/*
 * Provides AES encryption for the agent by delegating to an AesCryptoProviderTli helper. The
 * constructor records AES/OFB/NoPadding, HmacSHA256 with a 32-byte digest and a 16-byte key on
 * inherited fields, then builds the helper. Only init(sharedSecret, keySize), encrypt, decrypt and
 * getBlockSize do real work. The four session-key init overloads, generateKey, getEncrypter and
 * getDecrypter always throw, and generateKeyData accepts only null, so the provider works through
 * the shared-secret init and the helper's Encrypt and Decrypt.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.Util;
import com.talbevel.util.AesCryptoProviderTli;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

class SmAesCryptoTliProvider extends SmCryptoProvider
{
    private static final String CLASS_NAME = "SmAesCryptoTliProvider";
    /**
     * Created in the constructor; every working operation after construction goes through it.
     */
    private AesCryptoProviderTli m_AesCryptoProviderTli;
    
    SmAesCryptoTliProvider()
    throws SmCryptoProviderException
    {
    	super();
    	
    	// Initialize variables
        m_transformation = "AES/OFB/NoPadding";
        m_algorithm = "AES";
        m_digestAlg = "HmacSHA256";
        m_digestLength = 32;
        m_keyDigestAlg = "SHA256";
        m_verifyDigest = true;
        m_bAscii = false;
        m_keySize = 16;
        m_bCipherCanDoFinal = false;

        try
        {
            m_AesCryptoProviderTli = new AesCryptoProviderTli();
        }
    	catch (Throwable t)
    	{
    		throw new SmCryptoProviderException(t);
    	}
    }

    // Initialize the informationfor the crypto provider.
    @Override
    public void init(byte[] sharedSecret, int keySize)
    throws SmCryptoProviderException
    {
        // The helper returns 0 on success; any other value aborts init with a session error.
        if (0 != m_AesCryptoProviderTli.Init(
                sharedSecret,
                keySize,
                true))
        {
            throw new SmCryptoProviderException(
            		c_bundle.getString("M_INIT_SESSION_ERROR"));
        }
    }
    
    @Override
    public void init(byte[] providerCtx, byte[] controlSessionKey,
            byte[] dataSessionKey,
            
            int sessionKeySize,
            boolean keyCanBeUsed)
    throws SmCryptoProviderException
    {
		// Session-key initialization is not supported by this provider; every such overload fails
		// with invalid input.
		throw new SmCryptoProviderException(
			c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
    }
    
    @Override
    public void init(Key providerCtx,
            byte[] controlSessionKey,
            byte[] dataSessionKey,
            int sessionKeySize,
            boolean keyCanBeUsed)
    throws SmCryptoProviderException
    {
		throw new SmCryptoProviderException(
			c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
    }
    
    @Override
    public void init(byte[] providerCtx,
            Key controlSessionKey,
            byte[] dataSessionKey,
            
            int sessionKeySize, 
            boolean keyCanBeUsed)
    throws SmCryptoProviderException
    {
		throw new SmCryptoProviderException(
			c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
    }

    @Override
    public void init(Key providerCtx,
            Key controlSessionKey,
            byte[] dataSessionKey,
            int sessionKeySize, 
            boolean keyCanBeUsed)
    throws SmCryptoProviderException
    {
		throw new SmCryptoProviderException(
			c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
    }

    @Override
    public byte[] encrypt(byte[] buffer, int length)
    throws SmCryptoProviderException
    {
        // Length must fit in the buffer, and zero is allowed here: with a 10-byte buffer, lengths
        // 0 to 10 pass and 11 is rejected.
        if (buffer == null || length < 0 || length > buffer.length)
        {
            Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "encrypt",
                    "Invalid null input to encrypt");

            throw 
            new SmCryptoProviderException(
            		c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
        }
        else
        {
            return m_AesCryptoProviderTli.Encrypt(buffer, length);
        }
    }

    @Override
    public byte[] decrypt(byte[] buffer, int length)
    throws SmCryptoProviderException
    {
        // Unlike encrypt, decrypt rejects a length of zero.
        if (buffer == null || length <= 0 || length > buffer.length)
        {
            Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "decrypt",
                    "Invalid null input to decrypt");
            
            throw 
            new SmCryptoProviderException(
            		c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
        }
        else
        {
            return m_AesCryptoProviderTli.Decrypt(buffer, length);
        }
    }

	@Override
	public Key generateKey()
	throws SmCryptoProviderException
	{
		throw new SmCryptoProviderException(
			c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
	}

	@Override
	protected Cipher getEncrypter()
	throws GeneralSecurityException, SmCryptoProviderException 
	{
		Cipher cipher = null;
		
		throw new SmCryptoProviderException(
			c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
	}

	@Override
	protected Cipher getDecrypter()
	throws GeneralSecurityException, SmCryptoProviderException
	{
		Cipher cipher = null;
		
		throw new SmCryptoProviderException(
			c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
	}

    @Override
    protected int getBlockSize()
    throws GeneralSecurityException
    {
    	// Fixed AES block size of 16 bytes, returned without consulting a Cipher.
    	return 16;
    }

	@Override
	protected byte[] generateKeyData(byte[] keydata)
	throws NoSuchAlgorithmException
	{
		// Null input gives null back; any actual key data is rejected with
		// NoSuchAlgorithmException.
		if (keydata == null)
		{
			return null;
		}
		else
		{
    		throw new NoSuchAlgorithmException(
    			c_bundle.getString("M_SMCRYPTO_INVALID_INPUT"));
		}
	}
    
}
