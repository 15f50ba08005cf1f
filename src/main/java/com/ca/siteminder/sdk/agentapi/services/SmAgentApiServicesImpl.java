/*
 * Runs tunnel service requests over an agent API connection. The request is validated, its fields
 * are encoded as UTF-8 attributes of a TLI request packet, the packet is sent through the
 * connection, and the response packet type is turned into a result or an exception. Each public
 * method first rejects a null or closed connection with a not-initialized exception. tunnel also
 * calls getMaxTunnelBufferSize, so the data limit is read from the connection on every call.
 */
package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

/**
 * Class containing the implementation for the services calls.
 */
public class SmAgentApiServicesImpl implements SmAgentApiServices, SmAgentApiConstants
{
    private static final String CLASS_NAME = "SmAgentApiServicesImpl";
    private static final String MESSAGES_CLASSNAME = SmServicesMessages.getName();
    /**
     * Loaded once when the class is initialised; every exception message here is looked up in it
     * by key.
     */
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
    /**
     * Set only by the constructor; every method checks it for null and closed before use.
     */
    private SmAgentApiConnection m_connection = null;

    /**
     * Creates the services implementation over the given connection.
     */
    public SmAgentApiServicesImpl(SmAgentApiConnection connection)
    {
        m_connection = connection;
    }

    /**
     * Returns the buffer size used for processing tunneled data.
     *
     * @return Tunneled buffer size.
     * @throws SmAgentApiServicesException If an error occurs.
     * @throws SmAgentApiConnectionException If a connection error occurs.
     * @throws SmAgentApiNotInitializedException If the connection to the API server has not been initialized.
     */
    public int getTunnelBufferSize() throws SmAgentApiServicesException, SmAgentApiConnectionException,
      SmAgentApiNotInitializedException
    {
        // Same guard as the other two methods, so a closed connection fails the same way
        // everywhere.
        if(m_connection == null || m_connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(NOCONNECTION,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
        // The value comes straight from the connection; nothing is cached here.
        return m_connection.getBufferSize();
    }

    /**
     * Returns the maximum buffer size used for processing tunneled data.
     *
     * @return Maximum tunneled buffer size.
     * @throws SmAgentApiServicesException If an error occurs.
     * @throws SmAgentApiConnectionException If a connection error occurs.
     * @throws SmAgentApiNotInitializedException If the connection to the API server has not been initialized.
     */
    public int getMaxTunnelBufferSize() throws SmAgentApiServicesException, SmAgentApiConnectionException,
      SmAgentApiNotInitializedException
    {
        if(m_connection == null || m_connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(NOCONNECTION,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }

        return m_connection.getMaxBufferSize();
    }

    /**
     * Run the specified tunneling service request.
     */
    public SmAgentApiServicesResult tunnel(String id, SmUserAgentDef agent, SmResourceContextDef context,
      SmTunnelServiceRequest request) throws SmAgentApiServicesException, SmAgentApiConnectionException,
      SmAgentApiNotInitializedException
    {
        if(m_connection == null || m_connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(NOCONNECTION,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }

        String agentName = null;
        if (context != null)
        {
            // A given context must be complete; a null context is allowed and simply omits the
            // agent and resource attributes later.
            if(context.getServer() == null || context.getResource() == null || context.getAction() == null)
            {
                throw new SmAgentApiServicesException(INVALID_PARAMETER,
                    c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
            }
        }
        
        // Data exactly at the limit passes and only longer data fails. With a limit of 1000, 1000
        // bytes are accepted and 1001 rejected. An empty array passes, but a null one does not.
        // The limit call repeats the connection check.
        if(request == null || request.getLibrary() == null || request.getFunction() == null || request.getData() == null
        	|| request.getData().length > getMaxTunnelBufferSize())
        {
            throw new SmAgentApiServicesException(INVALID_PARAMETER,
                c_bundle.getString("M_INVALID_TUNNEL_REQUEST"));
        }
        
        //prepare packet for the tunnel transaction
        SmAgentTliPacket packet = new SmAgentTliPacket();
        // The packet type tells the server to treat it as a tunnel request.
        packet.setType(SmAgentTli_Req_Tunnel);
        try
        {
            // A user agent without an IP address is treated the same as no user agent.
            if(agent != null && agent.getClientIpAddress() != null)
            {
                // client IP
                packet.setAttribute(SmAgentTli_ClientIp, agent.getClientIpAddress().getBytes("UTF-8"));
            }
            // The user ID is sent under the SmAgentTli_TransactionId attribute type.
            if(id != null)
            {
                // user ID
                packet.setAttribute(SmAgentTli_TransactionId, id.getBytes("UTF-8"));
            }
            if(context != null)
            {
                // Obtain agent for corresponding resource context
                agentName = m_connection.getAgentName(context);
                // The connection must map the context to an agent name; without one the request is
                // refused before anything is sent.
                if(agentName == null)
                {
                    throw new SmAgentApiServicesException(INVALID_PARAMETER,
                        c_bundle.getString("M_INVALID_AGENT_NAME"));
                }
                packet.setAttribute(SmAgentTli_DeviceName, agentName.getBytes("UTF-8"));
                
                // resource server, resource and action
                packet.setAttribute(SmAgentTli_Server, context.getServer().getBytes("UTF-8"));
                packet.setAttribute(SmAgentTli_Resource, context.getResource().getBytes("UTF-8"));
                packet.setAttribute(SmAgentTli_Action, context.getAction().getBytes("UTF-8"));
            }
            // library, function and data
            packet.setAttribute(SmAgentTli_ServiceLibrary, request.getLibrary().getBytes("UTF-8"));
            packet.setAttribute(SmAgentTli_ServiceFunction, request.getFunction().getBytes("UTF-8"));
            // The data is sent as raw bytes; only the string fields are UTF-8 encoded.
            packet.setAttribute(SmAgentTli_ServiceData, request.getData());
            if (request.getParameter() != null)
            {
                // function parameter
                packet.setAttribute(SmAgentTli_ServiceParameter, request.getParameter().getBytes("UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported by the JVM, so this wrapper is only reached if the
            // platform lacks it.
            throw new SmAgentApiServicesException(e);
        }
        
        // A one-element array lets processRequest report a status code alongside the returned
        // packet.
        int[] errorCode = new int[1];
        SmAgentTliPacket result = (SmAgentTliPacket)m_connection.processRequest(packet, errorCode);
        
        //check failure
        if ( errorCode[0] != SUCCESS)
        {
            // Any status other than SUCCESS becomes an exception carrying that code, even if a
            // packet was returned.
            throw new SmAgentApiServicesException(errorCode[0], c_bundle.getString("M_FAILED_REQUEST"));
        }
        
        //check null
        if (result == null)
        {
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "tunnel", "processRequest returned null response");
            throw new SmAgentApiServicesException(FAILURE,
                c_bundle.getString("M_INVALID_RESPONSE"));
        }
        
        //switch
        boolean success = false;
        // Accept sets success and falls through into Reject, so both cases build the result from
        // the response attributes and differ only in the flag. Any other type is an error.
        switch (result.getType())
        {
            case SmAgentTli_Resp_Accept:
            {
                // success falls through to build the result
                success = true;
            }
            case SmAgentTli_Resp_Reject:
            {
                return new SmAgentApiServicesResult(success, result.getAttributes());
            }
            // The unknown type is logged only when logging is enabled, then reported as FAILURE.
            default:
            {
                if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "tunnel",
                        "processRequest returned unknown response code " + result.getType());
                }
                throw new SmAgentApiServicesException(FAILURE,
                    c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
            }
        }
        
    }

}
