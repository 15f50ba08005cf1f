package com.ca.siteminder.sdk.agentapi.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 <code>SmCryptoProvider</code> class with a SHA-1 digest. The first key is the RC4 key of
 * both directions and the second key is the digest key. Each direction is one continuous RC4
 * stream across all the data that it encrypts or decrypts; the initialization vector is not used.
 */
class SmRC4SHA1CryptoProvider
extends SmCryptoProvider
{
    SmRC4SHA1CryptoProvider(String transformation, boolean ascii)
    throws SmCryptoProviderException
    {
        m_transformation = "RC4";
        m_algorithm = "RC4";
        m_digestAlg = "SHA1";
        m_digestLength = 20;
        m_verifyDigest = true;
        m_bAscii = ascii;
        m_bCipherCanDoFinal = false;
    }

    @Override
    public Key generateKey()
    throws SmCryptoProviderException
    {
        try
        {
            KeyGenerator generator = KeyGenerator.getInstance(m_algorithm, m_provider);
            // The RC4 generator takes m_keyStrength in bits directly, unlike the byte count used
            // for RC2.
            generator.init(m_keyStrength);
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
        return getCipher(Cipher.ENCRYPT_MODE);
    }

    @Override
    protected Cipher getDecrypter()
    throws GeneralSecurityException
    {
        return getCipher(Cipher.DECRYPT_MODE);
    }

    private Cipher getCipher(int mode)
    throws GeneralSecurityException
    {
        // Cuts or pads the encoded key to exactly m_keyStrength / 8 bytes, so 128 bits gives 16.
        byte[] key = Arrays.copyOf(m_encryptKey.getEncoded(), m_keyStrength / 8);
        Cipher cipher = Cipher.getInstance(m_transformation, m_provider);
        // No IV or other parameters, since RC4 is a stream cipher.
        cipher.init(mode, new SecretKeySpec(key, m_algorithm));
        return cipher;
    }

    @Override
    protected byte[] makeDigest(byte[] input, int length, boolean isEncrypt)
    throws GeneralSecurityException
    {
        MessageDigest md = MessageDigest.getInstance(m_digestAlg, m_provider);
        // Hashes the second key, then the data, the same way for encryption and decryption.
        md.update(m_decryptKey.getEncoded());
        md.update(input, 0, length);
        return md.digest();
    }
}
