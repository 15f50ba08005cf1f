package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * RC2/SHA1 <code>SmCryptoProvider</code> class.
 */
class SmRC2SHA1CryptoProvider
extends SmRC2CryptoProvider
implements SmAgentApiConstants
{
    protected MessageDigest m_md = null;

    /**
     * Constructor.
     * 
     * @param certFile certificate file
     * @param verify  flag that indicates if the digest should used for decryption verification
     * 
     * @throws SmCryptoProviderException if the RC2/SHA1 initialization cannot be performed
     */
    SmRC2SHA1CryptoProvider(String certFile, boolean verify)
    throws SmCryptoProviderException
    {
        super(certFile, verify);

        // The superclass setting from verify is overridden here. The digest mixes in the current
        // time and random salt, so the receiver cannot recompute it to check a decryption.
        m_digestAlg = "SHA";
        m_verifyDigest = false; // cannot use digest for decryption verification

        try
        {
            m_md = MessageDigest.getInstance(m_digestAlg, m_provider);
            // The digest is cut to the cipher block size. The block size must not exceed SHA-1's
            // 20 bytes, or the copy in makeDigest fails.
            m_digestLength = getBlockSize();
        }
        catch (GeneralSecurityException e)
        {
            throw new SmCryptoProviderException(e);
        }
    }

    @Override
    protected byte[] makeDigest(byte[] input, boolean verify)
    throws SmCryptoProviderException, GeneralSecurityException
    {
        return makeDigest(input,input.length,verify);
    }

    // compute digest over data, current time and random salt
    @Override
    protected byte[] makeDigest(byte[] input, int size, boolean verify)
    throws SmCryptoProviderException, GeneralSecurityException
    {
        MessageDigest md = null;
        byte[] type = new byte[1];
        byte[] salt = new byte[20];
        byte[] data = null;
        long seconds = java.lang.System.currentTimeMillis() / 1000;

        type[0] = (new Long(seconds)).byteValue();
        SmSecureRandom.nextBytes(salt); // init salt with some random data

        try
        {
            // Cloning the prepared digest saves a provider lookup. If the provider's digest cannot
            // be cloned, a new instance is created instead.
            md = (MessageDigest) m_md.clone();
            md.reset();
        }
        catch (CloneNotSupportedException e)
        {
            md = null;
        }

        if (md == null) md = MessageDigest.getInstance(m_digestAlg, m_provider);
        md.update(input, 0, size);

        try
        {
            // The time is added as decimal text in seconds, so 12345 contributes the five UTF-8
            // bytes of "12345".
            md.update(String.valueOf(seconds).getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SmCryptoProviderException(e);
        }

        md.update(salt);
        data = md.digest();

        byte[] digest = new byte[m_digestLength];
        // Only the first m_digestLength bytes of the digest are kept.
        System.arraycopy(data, 0, digest, 0, m_digestLength);

        return digest;
    }

}
