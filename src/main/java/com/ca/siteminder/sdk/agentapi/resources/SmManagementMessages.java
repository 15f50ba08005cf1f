/*
 * Supplies the management components' message texts as a ListResourceBundle: getName gives the
 * base name to load it by and getContents returns the static contents table of key and text pairs.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/** Defines resource bundle to use for 
 * the management components. 
**/
public class SmManagementMessages extends ListResourceBundle {

	/** Returns bundle name 
	**/
	public static String getName() {
		// Must equal this class's fully qualified name, since loading the bundle by any other base
		// name fails.
		return "com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages";
	}


	/** Returns bundle contents 
	**/
	public Object[][] getContents() {
		return contents;
	}
	

	/**
	 * Every text is a whole sentence ending in a period, so none expects a value appended; keys
	 * such as M_UNINITIALIZED_CONNECTION recur in other bundles, but each bundle resolves only the
	 * keys in its own table.
	 */
	static final Object[][] contents = {

		{"M_UNINITIALIZED_MANAGEMENT",
		 "The management interface is not initialized."},
		{"M_UNINITIALIZED_CONNECTION",
		 "No connection is initialized."},
		{"M_INVALID_MANAGEMENT_CONTEXT",
		 "Invalid management context."},
		{"M_INVALID_RESOURCE_CONTEXT",
		 "Invalid resource context."},
		{"M_INVALID_USER_AGENT",
		 "Invalid user agent definition."},
		{"M_INVALID_REALM",
		 "Invalid realm definition."},
		{"M_INVALID_SESSION",
		 "Invalid session definition."},
		{"M_INVALID_LIST_ATTRIBUTES",
		 "Invalid list of attributes."},
		{"M_INVALID_AGENT_NAME",
		 "Invalid agent name."},
		{"M_INVALID_ATTRIBUTE",
		 "Invalid attribute."},
		{"M_INVALID_CONFIG_NAME",
		 "Invalid configuration object name."},
		{"M_INVALID_CONFIG_TYPE",
		 "Invalid configuration object type."},
		{"M_INVALID_SSO_TOKEN",
		 "Invalid SSO token."},
		{"M_INVALID_RESPONSE",
		 "Invalid response."},
		{"M_INVALID_TOKEN_ATTRIBUTE",
		 "Invalid SSO token attribute."},
		{"M_FAILED_REQUEST",
		 "Failed request."},
	    {"M_FAILED_DECRYPT_TOKEN",
		 "Failed to decrypt an SSO token."},
		{"M_UNRECOGNIZED_RESPONSE",
		 "Unrecognized response code."},
	 };
}
