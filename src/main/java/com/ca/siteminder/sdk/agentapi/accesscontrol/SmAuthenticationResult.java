package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * The SmAuthenticationResult class represents the result of 
 * a login, validate or authorize call.
 * 
 */
public class SmAuthenticationResult extends SmAgentApiResult 
{
    /**
     * Null unless a session-taking constructor is used; callers must null-check getSessionDef.
     */
    private SmSessionDef m_sessionDef = null;
    /**
     * Defaults to false, so only the two constructors that take the flag can mark a call as not
     * completed.
     */
    private boolean m_callNotCompleted;

    /**
     * Constructor for authentication result.
     * 
     * @param p_result 
     *            True for successful result
     */
    public SmAuthenticationResult(boolean p_result) 
    {
        // Success flag only. There is no session and the call counts as completed.
        super(p_result);
    }

    /**
     * Constructor for authentication result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     */
    public SmAuthenticationResult(boolean p_result, List p_messages) 
    {
        super(p_result, p_messages);
    }

    /**
     * Constructor for authentication result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_errorCode 
     *            Error code
     */
    public SmAuthenticationResult(boolean p_result, List p_messages, int p_errorCode) 
    {
        super(p_result, p_messages, p_errorCode);
    }
    
    /**
     * Constructor for authentication result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_sessionDef
     *            Session definition
     */
    public SmAuthenticationResult(boolean p_result, List p_messages, SmSessionDef p_sessionDef) 
    {
        super(p_result, p_messages);
        
        // Session stored as given, possibly null.
        m_sessionDef = p_sessionDef;
    }
    
    /**
     * Constructor for authentication result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_sessionDef
     *            Session definition
     * @param p_callNotCompleted 
     *            True if the call was not completed
     */
    public SmAuthenticationResult(
            boolean p_result, 
            List p_messages, 
            SmSessionDef p_sessionDef,
            boolean p_callNotCompleted) 
    {
        // The flag is separate from p_result, so a result can be unsuccessful yet completed, or
        // not completed at all.
        super(p_result, p_messages);
        
        m_sessionDef = p_sessionDef;
        // The only way to set this flag; no setter exists afterward.
        m_callNotCompleted = p_callNotCompleted;
    }
    
    /**
     * Constructor for authentication result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_errorCode 
     *            Error code
     * @param p_sessionDef
     *            Session definition
     */
    public SmAuthenticationResult(
            boolean p_result, 
            List p_messages, 
            int p_errorCode,
            SmSessionDef p_sessionDef) 
    {
        // Error code is forwarded, but the not-completed flag stays false.
        super(p_result, p_messages, p_errorCode);
        
        m_sessionDef = p_sessionDef;
    }
    
    /**
     * Constructor for authentication result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_errorCode 
     *            Error code
     * @param p_sessionDef
     *            Session definition
     * @param p_callNotCompleted 
     *            True if the call was not completed
     */
    public SmAuthenticationResult(
            boolean p_result, 
            List p_messages, 
            int p_errorCode,
            SmSessionDef p_sessionDef,
            boolean p_callNotCompleted) 
    {
        super(p_result, p_messages, p_errorCode);
        
        m_sessionDef = p_sessionDef;
        // Set after the super call. This object is the only holder of the flag; the superclass
        // never sees it.
        m_callNotCompleted = p_callNotCompleted;
    }
    
    /**
     * Get session definition.
     * 
     * @return Session definition
     */
    public SmSessionDef getSessionDef()
    {
        return m_sessionDef;
    }
    
    /**
     * Returns true if the call was not completed.
     * 
     * @return true if the call was not completed
     */
    public boolean isCallNotCompleted()
    {
        // This tells callers whether the result is final. False does not by itself mean success;
        // check the result flag too.
        return m_callNotCompleted;
    }
    
}
