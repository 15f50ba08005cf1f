package com.ca.siteminder.sdk.agentapi.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * RC2 (CBC, PKCS5 padding) <code>SmCryptoProvider</code> class; the key strength is the RC2
 * effective key size in bits.
 */
class SmRC2CryptoProvider
extends SmCryptoProvider
{
    /**
     * Constructor.
     *
     * @param keyDigest digest algorithm applied to the key data, or null to use the key data as is
     * @param ascii     flag that indicates if the encrypted data is Base64 text
     */
    SmRC2CryptoProvider(String keyDigest, boolean ascii)
    throws SmCryptoProviderException
    {
        m_transformation = "RC2/CBC/PKCS5Padding";
        m_algorithm = "RC2";
        m_keyDigestAlg = keyDigest;
        m_bAscii = ascii;
    }

    @Override
    public Key generateKey()
    throws SmCryptoProviderException
    {
        try
        {
            KeyGenerator generator = KeyGenerator.getInstance(m_algorithm, m_provider);
            // m_keySize counts bytes but KeyGenerator takes bits, so a 16-byte size gives
            // init(128).
            generator.init(m_keySize * 8);
            return generator.generateKey();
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
        // A new Cipher on every call, so no cipher state carries from one call to the next.
        Cipher cipher = Cipher.getInstance(m_transformation, m_provider);
        // m_keyStrength is the effective key bits, separate from the key's length; both sides must
        // use the same value and IV.
        cipher.init(mode, key, new RC2ParameterSpec(m_keyStrength, m_initVector));
        return cipher;
    }
}
