// Stand-in for the RSA crypto library's secret key holder, which no registry serves.
package com.rsa.jsafe;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

public class JSAFE_SecretKey
{
	private final String algorithm;
	private byte[] keyData;

	JSAFE_SecretKey(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public static JSAFE_SecretKey getInstance(String algorithm, String device) throws JSAFE_Exception
	{
		// Only AES is accepted and the device argument is ignored, while the real library also
		// builds keys for other algorithms such as DES.
		if (!"AES".equals(algorithm))
			throw new JSAFE_Exception("unsupported key algorithm " + algorithm);
		return new JSAFE_SecretKey(algorithm);
	}

	public void setSecretKeyData(byte[] data, int offset, int length) throws JSAFE_Exception
	{
		if (null == data || offset < 0 || length <= 0 || offset + length > data.length)
			throw new JSAFE_Exception("invalid key data");
		keyData = Arrays.copyOfRange(data, offset, offset + length);
	}

	SecretKeySpec toSpec() throws JSAFE_Exception
	{
		if (null == keyData)
			throw new JSAFE_Exception("key data not set");
		return new SecretKeySpec(keyData, algorithm);
	}

	public void clearSensitiveData()
	{
		if (null != keyData)
			Arrays.fill(keyData, (byte) 0);
		keyData = null;
	}
}
