package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Exception that is thrown by the Management Library when an unrecoverable error occurs.
 */
public class SmAgentApiManagementException extends SmAgentApiException
{
	/**The default constructor */
	public SmAgentApiManagementException()
	{
		// All constructors only forward to SmAgentApiException, so message, cause and error code
		// handling is the base class's; this subclass only lets callers catch management failures
		// apart from other agent API errors.
		super();
	}

	/**The constructor that accepts a detail message */
	public SmAgentApiManagementException(String msg)
	{
		super(msg);
	}

	/**The constructor that accepts a throwable object.*/
	public SmAgentApiManagementException(Throwable cause)
	{
		super(cause);
	}

	/**The constructor that accepts a detail message and a  throwable object.*/
	public SmAgentApiManagementException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/**The constructor that accepts
	 * the error code
	 * @param errorCode the error code
	 */
	public SmAgentApiManagementException(int errorCode)
	{
		// The error code is passed through unchanged; the constructors without one leave it to the
		// base class default.
		super(errorCode);
	}

	/**The constructor that accepts
	 * the error code and the detailed message.
	 * @param errorCode the error code
	 * @param msg the detailed message
	 */
	public SmAgentApiManagementException(int errorCode, String msg)
	{
		super(errorCode, msg);
	}

	/**The constructor that accepts
	 * the error code and a throwable object.
	 * @param errorCode the error code
	 * @param cause the high-level exception that causes this exception
	 */
	public SmAgentApiManagementException(int errorCode, Throwable cause)
	{
		super(errorCode, cause);
	}

	/**The constructor that accepts
	 * the error code, a detailed message and a throwable object.
	 * @param errorCode the error code
	 * @param msg the detailed message
	 * @param cause the high-level exception that causes this exception
	 */
	public SmAgentApiManagementException(int errorCode, String msg, Throwable cause)
	{
		// Three-argument form keeps both the code and the cause chain, so neither is lost when
		// wrapping a lower-level failure.
		super(errorCode, msg, cause);
	}
}
