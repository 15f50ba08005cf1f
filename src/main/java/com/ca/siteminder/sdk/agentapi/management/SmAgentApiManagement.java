package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;

import java.util.List;

/**
 * The interface class for SiteMinder management functions.
 */
public interface SmAgentApiManagement
{
	/**
	 * Executes a management command.
	 * <p>
	 * Sends a request to the Policy Server to execute a management command.
	 * </p>
	 * @param managementContext management context.
	 * @throws SmAgentApiManagementException if an error occurs while performing management.
	 * @throws SmAgentApiConnectionException if an error occurs while communicating to the server.
	 * @throws SmAgentApiNotInitializedException if the management is not fully initialized.
	 * @return the result of the request
	 */
	public SmAgentApiManagementResult doManagement(SmManagementContextDef managementContext)
		throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

	/**
	 * Updates a collection of end-user attributes.
	 * <p>
	 * Sends a request to the Policy Server to update a collection of user's
	 * attributes for specified session.
	 * </p>
	 * @param agentName agent name.
	 * @param userAgent user or agent identification.
	 * @param resourceContext resource context.
	 * @param realm realm.
	 * @param session session.
	 * @param attributes attribute definitions.
	 * @throws SmAgentApiManagementException if an error occurs while performing management.
	 * @throws SmAgentApiConnectionException if an error occurs while communicating to the server.
	 * @throws SmAgentApiNotInitializedException if the management is not fully initialized.
	 * @return the result of the request
	 */
	public SmAgentApiManagementResult updateAttributes(
		String agentName, SmUserAgentDef userAgent, SmResourceContextDef resourceContext,
		SmRealmDef realm, SmSessionDef session, List attributes)
		throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

	/**
	 * Performs a registration lookup.
	 * <p>
	 * Sends a request to the Policy Server to retrieve configuration
	 * information for an agent.
	 * </p>
	 * @param agentName agent name.
	 * @throws SmAgentApiManagementException if an error occurs while performing management.
	 * @throws SmAgentApiConnectionException if an error occurs while communicating to the server.
	 * @throws SmAgentApiNotInitializedException if the management is not fully initialized.
	 * @return the result of the request
	 */
	public SmAgentApiManagementResult getAgentConfig(String agentName)
		throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

	/**
	 * Performs a registration lookup.
	 * <p>
	 * Sends a request to the policy server to retrieve configuration information
	 * for a host. The info is returned in the <code>SmAgentApiManagementResult</code> object.
	 * </p>
	 * @param hostName the name of the host
	 * @throws SmAgentApiNotInitializedException if the management is not fully initialized.
	 * @throws SmAgentApiManagementException if an error occurs while performing management.
	 * @throws SmAgentApiConnectionException if an error occurs while communicating to the server.
	 * @return the result of the request
	 */
	public SmAgentApiManagementResult getHostConfig(String hostName)
		throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;

	/**
	 * Creates a new SSO token.
	 * <p>
	 * Sends a request to the Policy Server to issue a new SSO token.
	 * </p>
	 * @param session session definition.
	 * @param attributes list of attributes.
	 * @throws SmAgentApiManagementException if an error occurs while performing management.
	 * @throws SmAgentApiConnectionException if an error occurs while communicating to the server.
	 * @throws SmAgentApiNotInitializedException if the management is not fully initialized.
	 * @throws SmCryptoProviderException if a cryptographic error occurs.
	 * @return a new SSO token
	 */
	public String createSSOToken(SmSessionDef session, List attributes)
		throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException,
			   SmCryptoProviderException;

	/**
	 * Decodes and validates SSO token.
	 * <p>
	 * Verifies and extracts data from an SSO token.
	 * </p>
	 * @param token SSO token.
	 * @param isRequired indicates whether the session support is required by the third-party application.
	 * @throws SmAgentApiManagementException if an error occurs while performing management.
	 * @throws SmAgentApiConnectionException if an error occurs while communicating to the server.
	 * @throws SmAgentApiNotInitializedException if the management is not fully initialized.
	 * @throws SmCryptoProviderException if a cryptographic error occurs.
	 * @return a token descriptor with the token information
	 */
	public SmTokenDescriptor decodeSSOToken(String token, boolean isRequired)
		throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException,
		   SmCryptoProviderException;
}
