package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * <code>SmAgentApiSessionManagementResult</code> indicates results
 * of an API server session management call.
 */
public class SmAgentApiSessionManagementResult extends SmAgentApiResult
{
    /**
     * Only the boolean constructor sets this flag. The other constructors leave it false, as does
     * any response type other than 5.
     */
    private boolean m_isUnresolved = false;

    /**
     * Constructs new empty result object with specified success/unsuccessful flag of the API server call.
     *
     * @param response Details of the call result. True is successful call, false is unsuccessful call.
     */  
    public SmAgentApiSessionManagementResult(boolean response)
    {
        super(response);
    }

    /**
     * Constructs result object with list of attributes with specified success/unsuccessful flag
     * of the API server call.
     *
     * @param response Details of the call result. True is successful call, false is unsuccessful call.
     * @param attributes List of attribute objects returned by server.
     */
    public SmAgentApiSessionManagementResult(boolean response, List attributes)
    {
        super(response, attributes);
    }

    /**
     * Constructs result object with list of attributes, with the specified success/unsuccessful flag of 
     * the API server call and an associated error/status code.
     *
     * @param response Details of the call result. True is successful call, false is unsuccessful call.
     * @param attributes List of attribute objects returned by server.
     * @param errorCode Error/status code of the call.
     */
    public SmAgentApiSessionManagementResult(boolean response, List attributes, int errorCode)
    {
        super(response, attributes, errorCode);
    }
    
    /**
     * Constructs result object with list of attributes, with the specified success/unsuccessful flag of 
     * the API server call and with specified 'isUnresolved' flag.
     *
     * @param response Details of the call result. True is successful call, false is unsuccessful call.
     * @param attributes List of attribute objects returned by server.
     * @param unresolved Indicates whether variable is unresolved.
     */
    public SmAgentApiSessionManagementResult(boolean response, List attributes, boolean unresolved)
    {
        // This form carries no error code, so it keeps the base class's default code while
        // recording the unresolved state.
        super(response, attributes);
        m_isUnresolved = unresolved;
    }
    
    /**
     * Returns 'isUnresolved' of the call result.
     *
     * @return <code>true</code> indicates that 'isUnresolved' flag is set for session variable.
     */
    public boolean isUnresolved()
    {
        // A true value comes only from a response of type 5, which is always paired with a
        // response flag of false.
        return m_isUnresolved;
    }

}
