package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * This class represents an API exception.
 */
public class SmAgentApiAccessControlException extends SmAgentApiException 
{

    /**
     * Constructs an exception with the default properties.
     */
    public SmAgentApiAccessControlException() 
    {
        // Every constructor only delegates to SmAgentApiException, so message, cause and error
        // code handling all live in the superclass.
        super();
    }
    
    /**
     * Constructs an exception with a message.
     *
     * @param p_message
     *            The exception message.
     */
    public SmAgentApiAccessControlException(String p_message) 
    {
        // The message is passed as given; a null message is not rejected here.
        super(p_message);
    }
    
    /**
     * Constructs an exception with a linked cause exception.
     *
     * @param p_cause
     *            The linked cause exception.
     */
    public SmAgentApiAccessControlException(Throwable p_cause) 
    {
        // Keeps the original throwable as the cause, so stack traces from lower layers are not
        // lost.
        super(p_cause);
    }

    /**
     * Constructs an exception with a linked cause exception and a message.
     *
     * @param p_message
     *            The exception message to be used.
     * @param p_cause
     *            The linked cause exception.
     */
    public SmAgentApiAccessControlException(String p_message, Throwable p_cause) 
    {
        // Message and cause are forwarded together, in the same order as the superclass signature.
        super(p_message, p_cause);
    }

    /**
     * Constructs an exception with an agent error code.
     *
     * @param p_agentErrorCode
     *            The agent error code.
     */
    public SmAgentApiAccessControlException(int p_agentErrorCode)
    {
        // Constructors taking an agent error code put the int first. This is the reverse of the
        // Javadoc parameter order, and is what overload resolution uses.
        super(p_agentErrorCode);
    }

    /**
     * Constructs an exception with a message and an agent error code.
     *
     * @param p_message
     *            The exception message to be used.
     * @param p_agentErrorCode
     *            The agent error code.
     */
    public SmAgentApiAccessControlException(int p_agentErrorCode, String p_message)
    {
        // The argument order here is (code, message), not (message, code), as it is in the
        // (String, Throwable) constructor above.
        super(p_agentErrorCode, p_message);
    }

    /**
     * Constructs an exception with a linked cause exception and an agent error code.
     *
     * @param p_cause
     *            The linked cause exception.
     * @param p_agentErrorCode
     *            The agent error code.
     */
    public SmAgentApiAccessControlException(int p_agentErrorCode, Throwable p_cause)
    {
        // Lets callers keep both a numeric agent error and the underlying throwable.
        super(p_agentErrorCode, p_cause);
    }

    /**
     * Constructs an exception with a linked cause exception, a message and an agent error code.
     *
     * @param p_cause
     *            The linked cause exception.
     * @param p_message
     *            The exception message to be used.
     * @param p_agentErrorCode
     *            The agent error code.
     */
    public SmAgentApiAccessControlException(int p_agentErrorCode, String p_message, Throwable p_cause)
    {
        // The most complete form: code, message and cause are all forwarded unchanged.
        super(p_agentErrorCode, p_message, p_cause);
    }
    
}
