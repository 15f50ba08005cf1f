/*
 * Exception type for crypto provider failures. Each constructor passes its message, cause and
 * optional integer error code straight to SmAgentApiException, so wrapped JCE and JSAFE exceptions
 * stay reachable as the cause.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

public class SmCryptoProviderException extends SmAgentApiException
{
	public SmCryptoProviderException()
	{
		super();
	}
	
	public SmCryptoProviderException(String s)
	{
		super(s);
	}
	
	public SmCryptoProviderException(Throwable cause)
	{
		super(cause);
	}
	
	public SmCryptoProviderException(String s, Throwable cause)
	{
		super(s, cause);
	}
	
	public SmCryptoProviderException(int errorCode)
	{
		super(errorCode);
	}
	
	public SmCryptoProviderException(int errorCode, String s)
	{
		super(errorCode, s);
	}
	
	public SmCryptoProviderException(int errorCode, Throwable cause)
	{
		super(errorCode, cause);
	}
	
	public SmCryptoProviderException(int errorCode, String s, Throwable cause)
	{
		super(errorCode, s, cause);
	}
	
}
