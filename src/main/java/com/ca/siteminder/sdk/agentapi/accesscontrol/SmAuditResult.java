package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * The SmAuditResult class represents the result of 
 * an audit call.
 * 
 */
public class SmAuditResult extends SmAgentApiResult 
{
    /**
     * Stays null unless one of the session-taking constructors is used, so getSessionDef can
     * return null.
     */
    private SmSessionDef m_sessionDef = null;
    
    /**
     * Constructor for audit result.
     * 
     * @param p_result 
     *            True for successful result
     */
    public SmAuditResult(boolean p_result) 
    {
        // Leaves the session definition null.
        super(p_result);
    }
    
    /**
     * Constructor for audit result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     */
    public SmAuditResult(boolean p_result, List p_messages) 
    {
        // The messages list is a raw List handed to the superclass; no copy is made here.
        super(p_result, p_messages);
    }

    /**
     * Constructor for audit result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_errorCode 
     *            Error code
     */
    public SmAuditResult(boolean p_result, List p_messages, int p_errorCode) 
    {
        super(p_result, p_messages, p_errorCode);
    }
    
    /**
     * Constructor for audit result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_sessionDef
     *            Session definition
     */
    public SmAuditResult(boolean p_result, List p_messages, SmSessionDef p_sessionDef) 
    {
        // The superclass is given no error code here, so any default it keeps applies.
        super(p_result, p_messages);
        
        m_sessionDef = p_sessionDef;
    }

    /**
     * Constructor for audit result.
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
    public SmAuditResult(
            boolean p_result, 
            List p_messages, 
            int p_errorCode,
            SmSessionDef p_sessionDef) 
    {
        super(p_result, p_messages, p_errorCode);
        
        // Stored by reference. Later changes to a mutable session object would be visible through
        // this result.
        m_sessionDef = p_sessionDef;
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
    
}
