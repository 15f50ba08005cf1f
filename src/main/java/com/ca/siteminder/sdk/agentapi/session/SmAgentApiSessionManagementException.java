package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Exception to indicate an error that occurred during processing of a session management call.
 */
public class SmAgentApiSessionManagementException extends SmAgentApiException 
{
    /**
     * Constructs <code>SmAgentApiSessionManagementException</code> instance.
     */
    public SmAgentApiSessionManagementException() {
        // All constructors delegate unchanged to SmAgentApiException.
        super();
    }

    /**
     * Constructs <code>SmAgentApiSessionManagementException</code> instance with a message.
     */
    public SmAgentApiSessionManagementException(String message) {
        super(message);
    }

    /**
     * Constructs <code>SmAgentApiSessionManagementException</code> instance with a cause.
     */
    public SmAgentApiSessionManagementException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs <code>SmAgentApiSessionManagementException</code> instance with a cause and a message.
     */
    public SmAgentApiSessionManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs <code>SmAgentApiSessionManagementException</code> instance with an error code.
     */
    public SmAgentApiSessionManagementException(int errorCode) {
        // Session code uses -1 for bad or unknown responses, -3 for no connection and -4 for
        // invalid arguments.
        super(errorCode);
    }

    /**
     * Constructs <code>SmAgentApiSessionManagementException</code> instance with an error code and a message.
     */
    public SmAgentApiSessionManagementException(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Constructs <code>SmAgentApiSessionManagementException</code> instance with an error code and a cause.
     */
    public SmAgentApiSessionManagementException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    /**
     * Constructs <code>SmAgentApiSessionManagementException</code> instance with an error code, 
     * a message, and a cause.
     */
    public SmAgentApiSessionManagementException(int errorCode, String message, Throwable cause) {
        // Pass the original cause when wrapping, for example an encoding failure, so the
        // underlying error is kept.
        super(errorCode, message, cause);
    }
}
