/*
 * Thrown when a policy server connection cannot be set up, such as with no configuration, no
 * clusters or none that can be enabled; each constructor passes its arguments to the superclass.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

public class SmAgentApiConnectionException extends SmAgentApiException
{
	public SmAgentApiConnectionException()
	{
	}

	public SmAgentApiConnectionException(String message)
	{
		super(message);
	}

	public SmAgentApiConnectionException(Throwable cause)
	{
		super(cause);
	}

	public SmAgentApiConnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SmAgentApiConnectionException(int positionalParamCount)
	{
		super(positionalParamCount);
	}

	public SmAgentApiConnectionException(int status, String message)
	{
		super(status, message);
	}

	public SmAgentApiConnectionException(int status, Throwable cause)
	{
		super(status, cause);
	}

	/**
	 * Connection init uses this with a FAILURE status for invalid configuration properties,
	 * keeping the cause.
	 */
	public SmAgentApiConnectionException(int status, String message, Throwable cause)
	{
		super(status, message, cause);
	}
}
