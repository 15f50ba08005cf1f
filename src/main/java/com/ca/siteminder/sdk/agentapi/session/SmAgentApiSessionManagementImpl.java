/*
 * Handles get, set and delete of session variables through one private routine, which differs per
 * call only in the TLI request type and whether variable values are sent. The routine checks the
 * connection, session ID, variable list and agent name. It builds a packet holding the user ID,
 * agent name, session ID and one name, optional value and flags group per list entry, then sends
 * it. Accept, Reject and Unresolved responses become results, and any other response type throws.
 */
package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmSessionManagementMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Class containing the implementation for the session management APIs.
 */
public class SmAgentApiSessionManagementImpl implements SmAgentApiSessionManagement, SmAgentApiConstants
{
    private static final String MESSAGES_CLASSNAME = 
        SmSessionManagementMessages.getName();
    /**
     * Loaded once per class; all exception messages below are looked up in it by key.
     */
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
    private SmAgentApiConnection m_connection = null;

    /**
     * Creates the session management implementation over the given connection.
     */
    public SmAgentApiSessionManagementImpl(SmAgentApiConnection connection)
    {
        m_connection = connection;
    }

    /**
     * Obtains values of the specified session variables. 
     */
    public SmAgentApiSessionManagementResult getSessionVariables(String id, 
        String sessionId, SmResourceContextDef resourceContext, List variableIdentifiers)
        throws SmAgentApiSessionManagementException, SmAgentApiConnectionException,
          SmAgentApiNotInitializedException
    {
        // get variables transaction
        return processSessionVariables(id, sessionId, resourceContext, variableIdentifiers,
            SmAgentTli_Req_GetSessionVariables, false);
    }

    /**
     * Sets the specified one or more session variables.
     */
    public SmAgentApiSessionManagementResult setSessionVariables(String id, 
        String sessionId, SmResourceContextDef resourceContext, List variables)
      throws SmAgentApiSessionManagementException, SmAgentApiConnectionException,
        SmAgentApiNotInitializedException
    {
        // set variables transaction
        return processSessionVariables(id, sessionId, resourceContext, variables,
            SmAgentTli_Req_SetSessionVariables, true);
    }

    /**
     * Deletes values of the specified session variables. 
     */
    public SmAgentApiSessionManagementResult delSessionVariables(String id, 
        String sessionId, SmResourceContextDef resourceContext, List variableIdentifiers)
      throws SmAgentApiSessionManagementException, SmAgentApiConnectionException,
        SmAgentApiNotInitializedException
    {
        // delete variables transaction
        return processSessionVariables(id, sessionId, resourceContext, variableIdentifiers,
            SmAgentTli_Req_DelSessionVariables, false);
    }
    
    /**
     * The list elements are cast to SmAttribute, so other element types fail with a
     * ClassCastException that is not wrapped. An empty list passes the checks and sends a packet
     * with no variable attributes. isSet is true only for setSessionVariables.
     */
    private SmAgentApiSessionManagementResult processSessionVariables(String id, 
        String sessionId, SmResourceContextDef resourceContext, List variables,
        int transactionCode, boolean isSet ) throws SmAgentApiSessionManagementException,
        SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        String agentName;
        
        if(m_connection == null || m_connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(NOCONNECTION,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }

        // The session ID is mandatory, but the user ID is optional and may be null.
        if (sessionId == null)
        {
            throw new SmAgentApiSessionManagementException(INVALID_PARAMETER,
                c_bundle.getString("M_INVALID_SESSION_ID"));
        }
        
        if (variables == null)
        {
            throw new SmAgentApiSessionManagementException(INVALID_PARAMETER,
                c_bundle.getString("M_INVALID_LIST_VARIABLES"));
        }
        
        // The resource context is passed on as given; the connection decides the agent name, and a
        // null name stops the call before a packet is built.
        agentName = m_connection.getAgentName(resourceContext);
        if(agentName == null)
        {
            throw new SmAgentApiSessionManagementException(INVALID_PARAMETER,
                c_bundle.getString("M_INVALID_AGENT_NAME"));
        }
            
        //prepare packet for the session variables transaction
        SmAgentTliPacket packet = new SmAgentTliPacket();
        // The transaction code chosen by the public caller is the only thing that tells the server
        // whether this is a get, set or delete.
        packet.setType(transactionCode);
        try
        {
            if(id != null)
            {
                // user ID
                packet.setAttribute(SmAgentTli_TransactionId, id.getBytes("UTF-8"));
            }
            // agent name and session ID
            packet.setAttribute(SmAgentTli_DeviceName, agentName.getBytes("UTF-8"));
            packet.setAttribute(SmAgentTli_SessionId, sessionId.getBytes("UTF-8"));

            // Each entry adds its attributes in list order, so the server sees a name, then an
            // optional value, then flags for each variable.
            Iterator iterator = variables.iterator();
            while (iterator.hasNext())
            {
                SmAttribute attribute = (SmAttribute)iterator.next();
                // A throw here leaves the method before processRequest, so a partly filled packet
                // is never sent.
                if (attribute == null || attribute.getOid() == null)
                {
                    throw new SmAgentApiSessionManagementException(INVALID_PARAMETER,
                        c_bundle.getString("M_INVALID_ATTRIBUTE"));
                }
                
                // oid, optional value, flags
                packet.setAttribute(SmAgentTli_SessionVarName, attribute.getOid().getBytes("UTF-8"));
                // Only set sends values. For a set with two variables, six attributes follow the
                // session ID: name, data and flags, then name, data and flags. A get or delete
                // sends only name and flags.
                if (isSet)
                {
                    packet.setAttribute(SmAgentTli_SessionVarData, attribute.getValue());
                }                
                // The flags are sent as decimal text, so a flags value of 3 becomes the UTF-8
                // bytes of "3".
                packet.setAttribute(SmAgentTli_SessionVarFlags, String.valueOf(attribute.getFlags()).getBytes("UTF-8"));
            }

        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always present in the JVM, so this wrapper only guards the checked
            // exception from getBytes.
            throw new SmAgentApiSessionManagementException(e);
        }
        
        int[] errorCode = new int[1];
        // processRequest returns the response packet and reports its status through errorCode[0],
        // which is checked first.
        SmAgentTliPacket result = (SmAgentTliPacket)m_connection.processRequest(packet, errorCode);
        
        //check failure
        if ( errorCode[0] != SUCCESS)
        {
            // A non-SUCCESS status becomes an exception carrying that code, whatever packet came
            // back.
            throw new SmAgentApiSessionManagementException(errorCode[0], c_bundle.getString("M_FAILED_REQUEST"));
        }
        
        //check null
        if (result == null)
        {
            throw new SmAgentApiSessionManagementException(FAILURE,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        
        //switch
        SmAgentApiSessionManagementResult results = null;
        switch (result.getType())
        {
            case SmAgentTli_Resp_Accept:
                {
                    results = new SmAgentApiSessionManagementResult(true, result.getAttributes());
                    break;
                }
            case SmAgentTli_Resp_Reject:
                {
                    results = new SmAgentApiSessionManagementResult(false, result.getAttributes());
                    break;
                }
            // Unresolved is unsuccessful like Reject, but it sets the isUnresolved flag so callers
            // can tell the two apart.
            case SmAgentTli_Resp_Unresolved:
                {
                    // failed with unresolved variables
                    results = new SmAgentApiSessionManagementResult(false, result.getAttributes(), true);
                    break;
                }
            default:
                {
                    throw new SmAgentApiSessionManagementException(
                        FAILURE, c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
                }
        }
        
        // Every path that reaches here has assigned results, because the default case throws.
        return results;
    }

}
