// Stand-in for the RSA crypto library's Base64 recoder, which no registry serves; "Base64-0" is
// standard one-line Base64 done with java.util.Base64. Input is gathered by the update calls and
// recoded by the final call.
package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

public class JSAFE_Recode
{
	private ByteArrayOutputStream input = new ByteArrayOutputStream();
	private boolean encoding;

	public static JSAFE_Recode getInstance(String algorithm, String device) throws JSAFE_Exception
	{
		// Only Base64-0 is accepted and the device argument is ignored, while the real library
		// uses the device name to choose its implementation.
		if (!"Base64-0".equals(algorithm))
			throw new JSAFE_Exception("unsupported recode " + algorithm);
		return new JSAFE_Recode();
	}

	public void encodeInit()
	{
		encoding = true;
		input.reset();
	}

	public void decodeInit()
	{
		encoding = false;
		input.reset();
	}

	public int getOutputBufferSize(int length)
	{
		return encoding ? 4 * ((length + 2) / 3) : 3 * ((length + 3) / 4);
	}

	public int encodeUpdate(byte[] in, int offset, int length, byte[] out, int outOffset)
	{
		input.write(in, offset, length);
		return 0;
	}

	public int decodeUpdate(byte[] in, int offset, int length, byte[] out, int outOffset)
	{
		input.write(in, offset, length);
		return 0;
	}

	public int encodeFinal(byte[] out, int outOffset)
	{
		return copy(Base64.getEncoder().encode(input.toByteArray()), out, outOffset);
	}

	public int decodeFinal(byte[] out, int outOffset) throws JSAFE_Exception
	{
		try
		{
			return copy(Base64.getDecoder().decode(input.toByteArray()), out, outOffset);
		}
		catch (IllegalArgumentException e)
		{
			throw new JSAFE_Exception(e);
		}
	}

	private int copy(byte[] result, byte[] out, int outOffset)
	{
		System.arraycopy(result, 0, out, outOffset, result.length);
		input.reset();
		return result.length;
	}

	public void clearSensitiveData()
	{
		input = new ByteArrayOutputStream();
	}
}
