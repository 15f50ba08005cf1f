package com.ca.siteminder.sdk.agentapi;

/**
 * Exceptions thrown by SiteMinder Agent Java API
 * <p>
 * Optionally carries a native error code.
 */
@SuppressWarnings("serial")
public class SmAgentApiException extends Exception {
    
    /**
     * Error code for this SmAgentApiException is not used.
     */
    public static final int ERRORCODE_NOT_USED = -999;
 
    /**
     * Native error code, or ERRORCODE_NOT_USED when none was given.
     */
    private int m_errorCode = ERRORCODE_NOT_USED;

    /**
     * Creates a <code>SmAgentApiException</code> without detailed messages.
     */
    public SmAgentApiException() {
        // No error code is given here, so m_errorCode stays at ERRORCODE_NOT_USED.
        super();
    }

    /**
     * Creates a <code>SmAgentApiException</code> with a specified native error code.
     * 
     * @param errorCode the native error code
     */
    public SmAgentApiException(int errorCode) {
        // The message and cause are left null, so getErrorCode is the only detail this exception
        // carries.
        super();
        m_errorCode = errorCode;
    }

    /**
     * Creates a <code>SmAgentApiException</code> with a specified detail message
     * and the root-cause Throwable.
     * 
     * @param message the detail message
     * @param cause the root-cause
     */
    public SmAgentApiException(String message, Throwable cause) {
        // No error code is given here, so isErrorCodeUsed returns false.
        super(message, cause);
    }

    /**
     * Creates a <code>SmAgentApiException</code> with a specified native
     * error code, detail message, and the root-cause Throwable.
     * 
     * @param errorCode the native error code
     * @param message the detail message
     * @param cause the root-cause
     */
    public SmAgentApiException(int errorCode, String message, Throwable cause) {
        // The code is set after super because a field assignment cannot come before the superclass
        // constructor call.
        super(message, cause);
        m_errorCode = errorCode;
    }

    /**
     * Creates a <code>SmAgentApiException</code> with a specified detail message.
     * 
     * @param message the detail message
     */
    public SmAgentApiException(String message) {
        // The error code stays at its default, ERRORCODE_NOT_USED.
        super(message);
    }

    /**
     * Creates a <code>SmAgentApiException</code> with a specified native
     * error code, and a detail message.
     * 
     * @param errorCode the native error code
     * @param message the detail message
     */
    public SmAgentApiException(int errorCode, String message) {
        // Passing -999 explicitly here gives the same result as not passing a code at all.
        super(message);
        m_errorCode = errorCode;
    }

    /**
     * Creates a <code>SmAgentApiException</code> with a specified root-cause Throwable.
     * 
     * @param cause the root-cause
     */
    public SmAgentApiException(Throwable cause) {
        // Only the cause is given. Throwable then takes the cause's toString as the message, or
        // null if the cause is null.
        super(cause);
    }

    /**
     * Creates a <code>SmAgentApiException</code> with a specified native
     * error code, and a root-cause Throwable.
     * 
     * @param errorCode the native error code
     * @param cause the root-cause
     */
    public SmAgentApiException(int errorCode, Throwable cause) {
        // The message comes from the cause, as in the constructor that takes a cause alone.
        super(cause);
        m_errorCode = errorCode;
    }

    /**
     * This returns ERRORCODE_NOT_USED (-999) when no code was given, so check isErrorCodeUsed
     * before treating the result as a native code.
     */
    public int getErrorCode() {
        return m_errorCode;
    }

    /**
     * @return is the error code set for this exception?
     */
    public boolean isErrorCodeUsed() {
        // A native code that happens to equal -999 cannot be told apart from "no code given".
        return m_errorCode != ERRORCODE_NOT_USED;
    }


}
