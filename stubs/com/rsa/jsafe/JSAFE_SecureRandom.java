// Stand-in for the RSA crypto library's random generator, which no registry serves; it hands the
// work to java.security.SecureRandom.
package com.rsa.jsafe;

import java.security.SecureRandom;

public class JSAFE_SecureRandom
{
	private final SecureRandom random = new SecureRandom();

	public static JSAFE_SecureRandom getInstance(String algorithm, String device) throws JSAFE_Exception
	{
		if (!"FIPS186Random".equals(algorithm))
			throw new JSAFE_Exception("unsupported random " + algorithm);
		return new JSAFE_SecureRandom();
	}

	public void autoseed()
	{
		random.setSeed(random.generateSeed(20));
	}

	public void generateRandomBytes(byte[] out, int offset, int length)
	{
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		System.arraycopy(bytes, 0, out, offset, length);
	}
}
