/*
 * Holds the session management component's message texts as a ListResourceBundle, loaded by the
 * base name getName returns, with getContents exposing the static contents table of key and text
 * pairs.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/** Defines resource bundle for the session management component.
**/
public class SmSessionManagementMessages extends ListResourceBundle {

	/** Returns bundle name 
	**/
	public static String getName() {
		// Must stay equal to this class's package and name; a bundle loaded by any other base name
		// is not found.
		return "com.ca.siteminder.sdk.agentapi.resources.SmSessionManagementMessages";
	}


	/** Returns bundle contents 
	**/
	public Object[][] getContents() {
		return contents;
	}
	

	static final Object[][] contents = {

		{"M_UNINITIALIZED_SESSION",
		 "The session management interface is not initialized."},
		{"M_UNINITIALIZED_CONNECTION",
		 "No connection is initialized."},
		{"M_INVALID_SESSION_ID",
		 "Invalid session ID."},
		{"M_INVALID_RESOURCE_CONTEXT",
		 "Invalid resource context."},
		{"M_INVALID_LIST_VARIABLES",
		 "Invalid list of variables."},
		{"M_INVALID_AGENT_NAME",
		 "Invalid agent name."},
		{"M_INVALID_ATTRIBUTE",
		 "Invalid attribute."},
		{"M_INVALID_RESPONSE",
		 "Invalid response."},
		{"M_FAILED_REQUEST",
		 "Failed request."},
		{"M_UNRECOGNIZED_RESPONSE",
		 "Unrecognized response code."},
	 };
}
