/*
 * Encrypts and decrypts with triple DES in CBC mode with PKCS5 padding by filling in the algorithm
 * settings that the SmCryptoProvider base class works from. Each cipher request builds a fresh
 * Cipher from the base class's provider, its key for that direction and its initialization vector.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple DES (CBC, PKCS5 padding) <code>SmCryptoProvider</code> class.
 */
class SmDES3CryptoProvider
extends SmCryptoProvider
{
    /**
     * keyDigest is stored as the key digest algorithm, and ascii is kept in m_bAscii for the base
     * class to act on.
     */
    SmDES3CryptoProvider(String keyDigest, boolean ascii)
    throws SmCryptoProviderException
    {
        m_transformation = "DESede/CBC/PKCS5Padding";
        m_algorithm = "DESede";
        m_keyDigestAlg = keyDigest;
        m_bAscii = ascii;
    }

    @Override
    public Key generateKey()
    throws SmCryptoProviderException
    {
        try
        {
            // No size is set, so the key length is the provider's default for DESede.
            return KeyGenerator.getInstance(m_algorithm, m_provider).generateKey();
        }
        catch (GeneralSecurityException e)
        {
            throw new SmCryptoProviderException(e);
        }
    }

    @Override
    protected Cipher getEncrypter()
    throws GeneralSecurityException
    {
        return getCipher(Cipher.ENCRYPT_MODE, m_encryptKey);
    }

    @Override
    protected Cipher getDecrypter()
    throws GeneralSecurityException
    {
        return getCipher(Cipher.DECRYPT_MODE, m_decryptKey);
    }

    private Cipher getCipher(int mode, Key key)
    throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance(m_transformation, m_provider);
        // A new Cipher on each call means no cipher state carries over from one operation to the
        // next.
        cipher.init(mode, key, new IvParameterSpec(m_initVector));
        return cipher;
    }
}
