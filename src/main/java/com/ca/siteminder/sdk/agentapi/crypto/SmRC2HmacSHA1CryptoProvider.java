package com.ca.siteminder.sdk.agentapi.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC2 <code>SmCryptoProvider</code> class whose data carries an HMAC-SHA1 of itself, checked on
 * decryption, so that data encrypted with another key is refused.
 */
class SmRC2HmacSHA1CryptoProvider
extends SmRC2CryptoProvider
{
    SmRC2HmacSHA1CryptoProvider(String keyDigest, boolean ascii)
    throws SmCryptoProviderException
    {
        super(keyDigest, ascii);

        m_digestAlg = "HmacSHA1";
        // HMAC-SHA1 output is 20 bytes, and m_digestLength must match it.
        m_digestLength = 20;
        m_verifyDigest = true;
    }

    @Override
    protected byte[] makeDigest(byte[] input, int length, boolean isEncrypt)
    throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance(m_digestAlg, m_provider);
        // Keyed with the encryption key in both directions, so decryption checks against
        // m_encryptKey.
        mac.init(new SecretKeySpec(m_encryptKey.getEncoded(), m_digestAlg));
        mac.update(input, 0, length);
        return mac.doFinal();
    }
}
