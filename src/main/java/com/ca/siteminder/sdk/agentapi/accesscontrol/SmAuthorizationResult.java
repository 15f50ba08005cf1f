package com.ca.siteminder.sdk.agentapi.accesscontrol;

import java.util.List;

/**
 * The SmAuthorizationResult class represents the result of 
 * an authorize call.
 * 
 */
public class SmAuthorizationResult extends SmAuthenticationResult 
{
    /**
     * Both variable strings stay null unless a constructor taking them is used. The session-only
     * constructors leave them null.
     */
    private String m_resolvedVars = null;
    /**
     * Kept as a single String, not a parsed collection. Any splitting is left to the caller.
     */
    private String m_unresolvedVars = null;

    /**
     * Constructor for authorization result.
     * 
     * @param p_result 
     *            True for successful result
     */
    public SmAuthorizationResult(boolean p_result) 
    {
        // Result flag only; no session, no variables, and not-completed stays false.
        super(p_result);
    }

    /**
     * Constructor for authorization result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     */
    public SmAuthorizationResult(boolean p_result, List p_messages) 
    {
        super(p_result, p_messages);
    }

    /**
     * Constructor for authorization result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_errorCode 
     *            Error code
     */
    public SmAuthorizationResult(boolean p_result, List p_messages, int p_errorCode) 
    {
        super(p_result, p_messages, p_errorCode);
    }
    
    /**
     * Constructor for authorization result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_sessionDef
     *            Session definition
     */
    public SmAuthorizationResult(boolean p_result, List p_messages, SmSessionDef p_sessionDef) 
    {
        // Delegates to the session-taking parent constructor, so the variable fields stay null.
        super(p_result, p_messages, p_sessionDef);
    }
    
    /**
     * Constructor for authorization result.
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
    public SmAuthorizationResult(
            boolean p_result, 
            List p_messages, 
            int p_errorCode,
            SmSessionDef p_sessionDef) 
    {
        // Error code and session only. Variables stay null.
        super(p_result, p_messages, p_errorCode, p_sessionDef);
    }
    
    /**
     * Constructor for authorization result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_resolvedVars 
     *            Resolved variables
     * @param p_unresolvedVars 
     *            Unresolved variables
     */
    public SmAuthorizationResult(
            boolean p_result, 
            String p_resolvedVars,
            String p_unresolvedVars) 
    {
        // This form sets the variables but no messages, error code or session.
        super(p_result);
        
        m_resolvedVars = p_resolvedVars;
        m_unresolvedVars = p_unresolvedVars;
    }

    /**
     * Constructor for authorization result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_resolvedVars 
     *            Resolved variables
     * @param p_unresolvedVars 
     *            Unresolved variables
     */
    public SmAuthorizationResult(
            boolean p_result, 
            List p_messages, 
            String p_resolvedVars,
            String p_unresolvedVars) 
    {
        // Messages and variables, but no session; getSessionDef returns null.
        super(p_result, p_messages);
        
        m_resolvedVars = p_resolvedVars;
        m_unresolvedVars = p_unresolvedVars;
    }
   
    /**
     * Constructor for authorization result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_errorCode 
     *            Error code
     * @param p_resolvedVars 
     *            Resolved variables
     * @param p_unresolvedVars 
     *            Unresolved variables
     */
    public SmAuthorizationResult(
            boolean p_result, 
            List p_messages, 
            int p_errorCode,
            String p_resolvedVars,
            String p_unresolvedVars) 
    {
        // Error code and variables, but no session.
        super(p_result, p_messages, p_errorCode);
        
        m_resolvedVars = p_resolvedVars;
        m_unresolvedVars = p_unresolvedVars;
    }    
        
    /**
     * Constructor for authorization result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_sessionDef
     *            Session definition
     * @param p_resolvedVars 
     *            Resolved variables
     * @param p_unresolvedVars 
     *            Unresolved variables
     */
    public SmAuthorizationResult(
            boolean p_result, 
            List p_messages, 
            SmSessionDef p_sessionDef,
            String p_resolvedVars,
            String p_unresolvedVars) 
    {
        // Session and variables without an error code. Whatever default the superclass keeps
        // applies.
        super(p_result, p_messages, p_sessionDef);
        
        m_resolvedVars = p_resolvedVars;
        m_unresolvedVars = p_unresolvedVars;
    }
    
    /**
     * Constructor for authorization result.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Messages
     * @param p_errorCode 
     *            Error code
     * @param p_sessionDef
     *            Session definition
     * @param p_resolvedVars 
     *            Resolved variables
     * @param p_unresolvedVars 
     *            Unresolved variables
     * @param p_callNotCompleted 
     *            True if the authorization call was not completed
     */
    public SmAuthorizationResult(
            boolean p_result, 
            List p_messages, 
            int p_errorCode,
            SmSessionDef p_sessionDef,
            String p_resolvedVars,
            String p_unresolvedVars,
            boolean p_callNotCompleted) 
    {
        // The only constructor that can set every field, including the not-completed flag
        // inherited from SmAuthenticationResult.
        super(p_result, p_messages, p_errorCode, p_sessionDef, p_callNotCompleted);

        m_resolvedVars = p_resolvedVars;
        // Assigned after super returns. The parent constructors never see these values.
        m_unresolvedVars = p_unresolvedVars;
    }
        
    /**
     * Get resolved variables.
     * 
     * @return Resolved variables
     */
    public String getResolvedVariables()
    {
        // May be null when the result was built without variables. Do not treat null as an empty
        // set.
        return m_resolvedVars;
    }
    
    /**
     * Get unresolved variables.
     * 
     * @return Unresolved variables
     */
    public String getUnresolvedVariables()
    {
        // Same null rule as getResolvedVariables; the two are independent and either may be null.
        return m_unresolvedVars;
    }

}
