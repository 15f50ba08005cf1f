// Stand-in for the RSA crypto library's exception type, which no registry serves.
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception
{
	public JSAFE_Exception(String message)
	{
		super(message);
	}

	public JSAFE_Exception(Throwable cause)
	{
		super(cause);
	}
}
