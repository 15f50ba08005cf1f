package com.ca.siteminder.sdk.agentapi.config;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * This exception is thrown whenever 
 * an error condition is encountered during 
 * deployment configuration
 *
  */
public class SmConfigException extends SmAgentApiException 
{
	/**
	 * All constructors pass their arguments unchanged to SmAgentApiException.
	 */
	public SmConfigException() 
	{
		super();
	}
/**
 * @param message
 */
	public SmConfigException(String message) 
	{
		super(message);
	}
/**
 * @param cause
 */
	public SmConfigException(Throwable cause) 
	{
		// SmConfigAttribute uses this to wrap encoding failures from encrypt and decrypt.
		super(cause);
	}
/**
 * @param message
 * @param cause
 */
	public SmConfigException(String message, Throwable cause) 
	{
		super(message, cause);
	}
/**
 * @param errcode
 */
	public SmConfigException(int errcode) 
	{
		// This class does not interpret error codes; callers define their meaning.
		super(errcode);
	}
/**
 * @param errcode
 * @param message
 */
	public SmConfigException(int errcode, String message) 
	{
		super(errcode, message);
	}
/**
 * @param errcode
 * @param cause
 */
	public SmConfigException(int errcode, Throwable cause) 
	{
		super(errcode, cause);
	}
/**
 * @param errcode
 * @param message
 * @param cause
 */
	public SmConfigException(int errcode, String message, Throwable cause) 
	{
		super(errcode, message, cause);
	}
}
