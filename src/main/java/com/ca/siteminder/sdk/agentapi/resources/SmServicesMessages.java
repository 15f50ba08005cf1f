/*
 * Provides the services interface's message texts as a ListResourceBundle; getName returns the
 * base name to load it by and getContents returns the static contents table.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/** Defines resource bundle for services interface.
**/
public class SmServicesMessages extends ListResourceBundle {

	/** Returns bundle name 
	**/
	public static String getName() {
		return "com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages";
	}


	/** Returns bundle contents 
	**/
	public Object[][] getContents() {
		return contents;
	}
	

	/**
	 * Each row pairs a key with a complete sentence, so no detail value is expected after any
	 * text.
	 */
	static final Object[][] contents = {

		{"M_UNINITIALIZED_SERVICES",
		 "The services interface is not initialized."},
		{"M_UNINITIALIZED_CONNECTION",
		 "No connection is initialized."},
		{"M_INVALID_TUNNEL_REQUEST",
		 "Invalid tunnel request."},
		{"M_INVALID_AGENT_NAME",
		 "Invalid agent name."},
		{"M_INVALID_RESPONSE",
		 "Invalid response."},
		{"M_FAILED_REQUEST",
		 "Failed request."},
		{"M_UNRECOGNIZED_RESPONSE",
		 "Unrecognized response code."},
		{"M_INVALID_RESOURCE_CONTEXT",
		 "Invalid resource context."},
	 };
}
