// Stand-in for the RSA crypto library's message digest, which no registry serves; it hands the
// work to java.security.MessageDigest.
package com.rsa.jsafe;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JSAFE_MessageDigest
{
	private final MessageDigest md;

	private JSAFE_MessageDigest(MessageDigest md)
	{
		this.md = md;
	}

	public static JSAFE_MessageDigest getInstance(String algorithm, String device) throws JSAFE_Exception
	{
		// Only SHA256 is accepted and the device argument is ignored, while the real library also
		// offers other digests such as SHA1 and MD5.
		if (!"SHA256".equals(algorithm))
			throw new JSAFE_Exception("unsupported digest " + algorithm);
		try
		{
			return new JSAFE_MessageDigest(MessageDigest.getInstance("SHA-256"));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new JSAFE_Exception(e);
		}
	}

	public void digestInit() throws JSAFE_Exception
	{
		md.reset();
	}

	public void digestUpdate(byte[] data, int offset, int length) throws JSAFE_Exception
	{
		md.update(data, offset, length);
	}

	public byte[] digestFinal() throws JSAFE_Exception
	{
		return md.digest();
	}

	public int digestFinal(byte[] out, int offset) throws JSAFE_Exception
	{
		try
		{
			return md.digest(out, offset, out.length - offset);
		}
		catch (DigestException e)
		{
			throw new JSAFE_Exception(e);
		}
	}

	public void clearSensitiveData()
	{
		md.reset();
	}
}
