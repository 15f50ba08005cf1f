package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * The <code>SmPasswordMessageException</code> is used to encapsulate errors that occur while
 * processing a password message.
 */
public class SmPasswordMessageException
    extends SmAgentApiException
{

    /**
     * Constructor.
     *
     * @see SmAgentApiException
     */
    public SmPasswordMessageException()
    {
        // Every constructor passes its arguments unchanged to SmAgentApiException. This class adds
        // no state of its own and only marks errors as coming from password message handling.
        super();
    }

    /**
     * Constructor.
     *
     * @param message the error message
     * @see SmAgentApiException
     */
    public SmPasswordMessageException(String message)
    {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param ex the underlying exception
     * @see SmAgentApiException
     */
    public SmPasswordMessageException(Throwable ex)
    {
        super(ex);
    }

    /**
     * Constructor.
     *
     * @param message the error message
     * @param ex the underlying exception
     * @see SmAgentApiException
     */
    public SmPasswordMessageException(String message, Throwable ex)
    {
        super(message, ex);
    }

    /**
     * Constructor.
     *
     * @param code the error code
     * @see SmAgentApiException
     */
    public SmPasswordMessageException(int code)
    {
        // The int variants carry an error code for callers that tell failures apart by code, not
        // by message text.
        super(code);
    }

    /**
     * Constructor.
     *
     * @param code the error code
     * @param message the error message
     * @see SmAgentApiException
     */
    public SmPasswordMessageException(int code, String message)
    {
        super(code,message);
    }

    /**
     * Constructor.
     *
     * @param code the error code
     * @param ex the underlying exception
     * @see SmAgentApiException
     */
    public SmPasswordMessageException(int code, Throwable ex)
    {
        super(code, ex);
    }

    /**
     * Constructor.
     *
     * @param code the error code to set
     * @param message the error message
     * @param ex the underlying exception
     * @see SmAgentApiException
     */
    public SmPasswordMessageException(int code, String message, Throwable ex)
    {
        super(code, message, ex);
    }

}
