package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;

/**
 * Extensible authorization and policy management interface.
 * This interface is <i>tunneling</i> based.
 */
public interface SmAgentApiServices
{
    /**
     * Returns the default buffer size used for processing <i>tunnel</i> requests.
     * Use {@link #getMaxTunnelBufferSize} to retrieve the maximum buffer size and
     * compare with the size of your data before attempting to use it.
     *
     * @return Default <i>tunnel</i> buffer size.
     * @throws SmAgentApiServicesException If an error occurs.
     * @throws SmAgentApiConnectionException If a connection error occurs.
     * @throws SmAgentApiNotInitializedException If the connection to the server has not been initialized.
     * @see #getMaxTunnelBufferSize
     */
    int getTunnelBufferSize() throws
        SmAgentApiServicesException,
        SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;

    /**
     * Returns the maximum buffer size used for processing <i>tunnel</i> requests.
     * Requests whose data exceed this size are rejected.
     *
     * @return Maximum <i>tunnel</i> buffer size.
     * @throws SmAgentApiServicesException If an error occurs.
     * @throws SmAgentApiConnectionException If a connection error occurs.
     * @throws SmAgentApiNotInitializedException If the connection to the server has not been initialized.
     * @see #getTunnelBufferSize  
     */
    int getMaxTunnelBufferSize() throws
        SmAgentApiServicesException, 
        SmAgentApiConnectionException, 
        SmAgentApiNotInitializedException;

    /**
     * Specifies the library and function that the server should apply, along with input data, to
     * the <i>tunneling</i> request.  If necessary, additional data and attributes may be specified
     * or described.
     * <br><br>
     *
     * <b>Attributes sent to the server with the service request</b>
     * <br><br>
     *
     * <blockquote>
     * <table border="1" width="90%">
     * <tr><td width="30%"><b>Attribute</b></td><td width="70%"><b>Description</b></td></tr>
     *
     * <tr><td><b>RSA_ATTR_<br>AGENT_NAME<br>&nbsp;</b>
     * </td><td>
     * <i>Agent name</i> (only when a resource context is given).<br><br>
     * <i> Derived from</i> the resource context through the connection.
     * </td></tr>
     *
     * <tr><td><b>
     * </b>
     * </td><td>&nbsp;
     * </td></tr>
     *
     * <tr><td><b>RSA_ATTR_<br>RESOURCE_SVR<br>&nbsp;</b>
     * </td><td>
     * <i>Resource server context</i>.<br><br>
     * <i> Derived from</i> {@link SmResourceContextDef#getServer()}
     * </td></tr>
     *
     * <tr><td><b>
     * </b>
     * </td><td>&nbsp;
     * </td></tr>
     *
     * <tr><td><b>RSA_ATTR_<br>RESOURCE<br>&nbsp;</b>
     * </td><td>
     * <i>Resource context</i>.<br><br>
     * <i> Derived from</i> {@link SmResourceContextDef#getResource()}
     * </td></tr>
     *
     * <tr><td><b>
     * </b>
     * </td><td>&nbsp;
     * </td></tr>
     *
     * <tr><td><b>RSA_ATTR_<br>AZ_ACTION<br>&nbsp;</b>
     * </td><td>
     * <i>Action context</i>.<br><br>
     * <i> Derived from</i> {@link SmResourceContextDef#getAction()}
     * </td></tr>
     *
     * <tr><td><b>
     * </b>
     * </td><td>&nbsp;
     * </td></tr>
     *
     * <tr><td><b>RSA_ATTR_<br>CLIENT_IP<br>&nbsp;</b>
     * </td><td>
     * <i>User&rsquo;s IP address</i> (optional).<br><br>
     * <i> Derived from</i> {@link SmUserAgentDef#getClientIpAddress()}
     * </td></tr>
     *
     * <tr><td><b>
     * </b>
     * </td><td>&nbsp;
     * </td></tr>
     *
     * <tr><td><b>RSA_ATTR_<br>USER_ID<br>&nbsp;</b>
     * </td><td>
     * <i>User&rsquo;s ID</i> (optional).<br><br>
     * <i> Derived from</i> parameter <i>userId</i>.
     * See {@link #tunnel(String,SmUserAgentDef,SmResourceContextDef,SmTunnelServiceRequest) tunnel}
     * </td></tr>
     *
     * <tr><td><b>
     * </b>
     * </td><td>&nbsp;
     * </td></tr>
     *
     * <tr><td><b>RSA_ATTR_<br>LIBRARY<br>&nbsp;</b>
     * </td><td>
     * <i>Name of the library containing the PolicyManager tunneling service definition</i>.<br><br>
     * <i> Derived from</i> {@link SmTunnelServiceRequest#getLibrary()}
     * </td></tr>
     *
     * <tr><td><b>
     * </b>
     * </td><td>&nbsp;
     * </td></tr>
     *
     * <tr><td><b>RSA_ATTR_<br>FUNCTION<br>&nbsp;</b>
     * </td><td>
     * <i>Name of the tunneling service definition function to run</i>.<br><br>
     * <i> Derived from</i> {@link SmTunnelServiceRequest#getFunction()}
     * </td></tr>
     *
     * <tr><td><b>
     * </b>
     * </td><td>&nbsp;
     * </td></tr>
     *
     * <tr><td><b>RSA_ATTR_<br>DATA<br>&nbsp;</b>
     * </td><td>
     * <i>Function input data (to be sent to the server)</i>.
     * Maximum size of data is {@link #getMaxTunnelBufferSize}.<br><br>
     * <i> Derived from</i> {@link SmTunnelServiceRequest#getData()}
     * </td></tr>
     *
     * <tr><td><b>
     * </b>
     * </td><td>&nbsp;
     * </td></tr>
     *
     * <tr><td><b>RSA_ATTR_<br>FUNCTION_PARAMETER<br>&nbsp;</b>
     * </td><td>
     * <i>Optional function parameter (to be sent to the function on the server)</i>.<br><br>
     * <i> Derived from</i> {@link SmTunnelServiceRequest#getParameter()}
     * </td></tr>
     *
     * </table>
     * </blockquote>
     * <br>
     *
     * @param userId ID of the user on whose behalf this request is being made.  If <code>userId</code>
     * is null, no user ID is sent.
     * @param userAgent Additional information about the user (see {@link SmUserAgentDef}).
     * If this parameter is null, no client IP address is sent.
     * @param resourceContext Resource context of the request; may be null. When given, its server,
     * resource and action must all be set.
     * @param request Specifies the library and function that the server should apply, along with input
     * data (see {@link SmTunnelServiceRequest}).
     * @return Result from the server indicating success (see {@link SmAgentApiServicesResult}).
     * @throws SmAgentApiServicesException If an error occurs.
     * @throws SmAgentApiConnectionException If a connection error occurs.
     * @throws SmAgentApiNotInitializedException If the connection to the server has not been initialized.
     * @see #getMaxTunnelBufferSize
     */
    SmAgentApiServicesResult tunnel(String userId, SmUserAgentDef userAgent, SmResourceContextDef resourceContext, 
            SmTunnelServiceRequest request) throws
        SmAgentApiServicesException,
        SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;

}
