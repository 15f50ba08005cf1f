// Stand-in for the RSA crypto library's MAC, which no registry serves; it hands the work to
// javax.crypto.Mac.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;

public class JSAFE_MAC
{
	private final Mac mac;

	private JSAFE_MAC(Mac mac)
	{
		this.mac = mac;
	}

	public static JSAFE_MAC getInstance(String algorithm, String device) throws JSAFE_Exception
	{
		// Only HMAC/SHA256 is accepted and the device argument is ignored, while the real library
		// also offers other HMACs such as HMAC/SHA1.
		if (!"HMAC/SHA256".equals(algorithm))
			throw new JSAFE_Exception("unsupported MAC " + algorithm);
		try
		{
			return new JSAFE_MAC(Mac.getInstance("HmacSHA256"));
		}
		catch (GeneralSecurityException e)
		{
			throw new JSAFE_Exception(e);
		}
	}

	public JSAFE_SecretKey getBlankKey()
	{
		return new JSAFE_SecretKey("HmacSHA256");
	}

	public void macInit(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_Exception
	{
		try
		{
			mac.init(key.toSpec());
		}
		catch (GeneralSecurityException e)
		{
			throw new JSAFE_Exception(e);
		}
	}

	public void macUpdate(byte[] data, int offset, int length) throws JSAFE_Exception
	{
		mac.update(data, offset, length);
	}

	public byte[] macFinal() throws JSAFE_Exception
	{
		return mac.doFinal();
	}

	public void clearSensitiveData()
	{
		mac.reset();
	}
}
