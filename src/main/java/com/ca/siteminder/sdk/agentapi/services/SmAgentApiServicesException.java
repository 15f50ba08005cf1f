package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * <code>SmAgentApiServicesException</code> is an exception thrown due to an error that occurred during a
 * services call.  
 */
public class SmAgentApiServicesException extends SmAgentApiException
{
    /**
     * Constructs a new <code>SmAgentApiServicesException</code> instance.
     */
    public SmAgentApiServicesException() {
        // All constructors delegate unchanged to SmAgentApiException, so errorCode, message and
        // cause keep that class's meaning.
        super();
    }

    /**
     * Constructs a new <code>SmAgentApiServicesException</code> instance with a message.
     */
    public SmAgentApiServicesException(String message) {
        super(message);
    }

    /**
     * Constructs a new <code>SmAgentApiServicesException</code> instance with a cause.
     */
    public SmAgentApiServicesException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new <code>SmAgentApiServicesException</code> instance with a cause and a message.
     */
    public SmAgentApiServicesException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new <code>SmAgentApiServicesException</code> instance with an error code.
     */
    public SmAgentApiServicesException(int errorCode) {
        // The implementation uses negative codes of its own, such as -1, -3 and -4, and passes
        // through nonzero codes reported by the connection.
        super(errorCode);
    }

    /**
     * Constructs a new <code>SmAgentApiServicesException</code> instance with an error code and a message.
     */
    public SmAgentApiServicesException(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Constructs a new <code>SmAgentApiServicesException</code> instance with an error code and a cause.
     */
    public SmAgentApiServicesException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    /**
     * Constructs a new <code>SmAgentApiServicesException</code> instance with an error code, message, and a cause.
     */
    public SmAgentApiServicesException(int errorCode, String message, Throwable cause) {
        // Use this form when wrapping a lower-level failure so that both the code and the original
        // cause are kept.
        super(errorCode, message, cause);
    }

}
