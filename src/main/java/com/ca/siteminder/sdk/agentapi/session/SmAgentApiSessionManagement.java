package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;

import java.util.List;

/**
 * Interface to APIs for management of session variables.
 */
public interface SmAgentApiSessionManagement
{
    /**
     * Obtains values of the specified session variables.
     * Values of the session variables will be returned within result.  
     *
     * @param id  User ID associated with the session variables; may be null.
     * @param sessionId Identifier of the user&rsquo;s session.
     * @param resourceContext Specifies Agent through which interaction is to be made with the server.
     * @param variableIdentifiers List of session variables to obtain.
     * @return Results of the call and a list of session variable <b>values</b> obtained for specified names.
     * @throws SmAgentApiSessionManagementException If an error occurs.
     * @throws SmAgentApiConnectionException If a connection error occurs.
     * @throws SmAgentApiNotInitializedException If the connection to the server has not been initialized.
     */
    SmAgentApiSessionManagementResult getSessionVariables(String id, 
        String sessionId, SmResourceContextDef resourceContext, List variableIdentifiers)
        throws SmAgentApiSessionManagementException, SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;

    /**
     * Sets the specified one or more session variables.
     * The list of objects has valid <code>oid</code> values and corresponding <code>value</code> and 
     * <code>flags</code> values to be assigned to the variables.
     *
     * @param id  User ID associated with the session variables; may be null.
     * @param sessionId Identifier of the user&rsquo;s session.
     * @param resourceContext Specifies Agent through which interaction is to be made with the server.
     * @param variables List of session variable identifiers and new values for them.
     * @return Result of the function call.
     * @throws SmAgentApiSessionManagementException If an error occurs.
     * @throws SmAgentApiConnectionException If a connection error occurs.
     * @throws SmAgentApiNotInitializedException If the connection to the server has not been initialized.
     */
    SmAgentApiSessionManagementResult setSessionVariables(String id, 
        String sessionId, SmResourceContextDef resourceContext, List variables)
        throws SmAgentApiSessionManagementException, SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;

    /**
     * Deletes values of the specified session variables. 
     *
     * @param id  User ID associated with the session variables; may be null.
     * @param sessionId Identifier of the user&rsquo;s session.
     * @param resourceContext Specifies Agent through which interaction is to be made with the server.
     * @param variables List of session variable identifiers to delete.
     * @return Result of the function call.
     * @throws SmAgentApiSessionManagementException If an error occurs.
     * @throws SmAgentApiConnectionException If connection error occurs.
     * @throws SmAgentApiNotInitializedException If the connection to the server is not initialized.
     */
    SmAgentApiSessionManagementResult delSessionVariables(String id, 
        String sessionId, SmResourceContextDef resourceContext, List variables)
        throws SmAgentApiSessionManagementException, SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;

}
