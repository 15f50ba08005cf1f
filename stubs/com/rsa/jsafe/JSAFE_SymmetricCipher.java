// Stand-in for the RSA crypto library's symmetric cipher, which no registry serves; it hands the
// work to the JDK's javax.crypto.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JSAFE_SymmetricCipher
{
	private final String transformation;
	private Cipher cipher;
	private SecretKeySpec key;
	private byte[] iv;

	private JSAFE_SymmetricCipher(String transformation)
	{
		this.transformation = transformation;
	}

	public static JSAFE_SymmetricCipher getInstance(String algorithm, String device) throws JSAFE_Exception
	{
		// Only these three AES transformations are mapped, and the device argument is ignored,
		// while the real library also offers other ciphers such as DES and RC2 and uses the device
		// name to choose its implementation.
		switch (algorithm)
		{
		case "AES128/OFB/NoPad":
			return new JSAFE_SymmetricCipher("AES/OFB/NoPadding");
		case "AES128/ECB/NoPad":
			return new JSAFE_SymmetricCipher("AES/ECB/NoPadding");
		case "AES128/CBC/PKCS5Padding":
			return new JSAFE_SymmetricCipher("AES/CBC/PKCS5Padding");
		default:
			throw new JSAFE_Exception("unsupported cipher " + algorithm);
		}
	}

	public void setIV(byte[] data, int offset, int length)
	{
		iv = Arrays.copyOfRange(data, offset, offset + length);
	}

	public void encryptInit(JSAFE_SecretKey secretKey) throws JSAFE_Exception
	{
		init(Cipher.ENCRYPT_MODE, secretKey.toSpec());
	}

	public void decryptInit(JSAFE_SecretKey secretKey) throws JSAFE_Exception
	{
		init(Cipher.DECRYPT_MODE, secretKey.toSpec());
	}

	public void encryptReInit() throws JSAFE_Exception
	{
		init(Cipher.ENCRYPT_MODE, key);
	}

	public void decryptReInit() throws JSAFE_Exception
	{
		init(Cipher.DECRYPT_MODE, key);
	}

	private void init(int cipherMode, SecretKeySpec secretKey) throws JSAFE_Exception
	{
		try
		{
			key = secretKey;
			cipher = Cipher.getInstance(transformation);
			if (null == iv)
				cipher.init(cipherMode, key);
			else
				cipher.init(cipherMode, key, new IvParameterSpec(iv));
		}
		catch (GeneralSecurityException e)
		{
			throw new JSAFE_Exception(e);
		}
	}

	public int getOutputBufferSize(int inputLength)
	{
		return cipher.getOutputSize(inputLength);
	}

	public int encryptUpdate(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws JSAFE_Exception
	{
		return update(in, inOffset, length, out, outOffset);
	}

	public int decryptUpdate(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws JSAFE_Exception
	{
		return update(in, inOffset, length, out, outOffset);
	}

	public int encryptFinal(byte[] out, int outOffset) throws JSAFE_Exception
	{
		return doFinal(out, outOffset);
	}

	public int decryptFinal(byte[] out, int outOffset) throws JSAFE_Exception
	{
		return doFinal(out, outOffset);
	}

	private int update(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws JSAFE_Exception
	{
		try
		{
			return length == 0 ? 0 : cipher.update(in, inOffset, length, out, outOffset);
		}
		catch (GeneralSecurityException e)
		{
			throw new JSAFE_Exception(e);
		}
	}

	private int doFinal(byte[] out, int outOffset) throws JSAFE_Exception
	{
		try
		{
			return cipher.doFinal(out, outOffset);
		}
		catch (GeneralSecurityException e)
		{
			throw new JSAFE_Exception(e);
		}
	}

	public void clearSensitiveData()
	{
		cipher = null;
		key = null;
		if (null != iv)
			Arrays.fill(iv, (byte) 0);
	}
}
