/*
 * Supplies the access control message texts as a ListResourceBundle: getName gives the base name
 * to load it by, and getContents hands the key and text pairs in contents to the bundle machinery,
 * which looks a text up by its key.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/**
 * Defines resource bundle for 
 * the access control components.
 **/
public class SmAccessControlMessages extends ListResourceBundle {

	/** Returns bundle name 
	**/
	public static String getName() {
		// The string must match this class's package and name exactly, or loading the bundle by
		// this name fails with MissingResourceException.
		return "com.ca.siteminder.sdk.agentapi.resources.SmAccessControlMessages";
	}


	/** Returns bundle contents 
	**/
	public Object[][] getContents() {
		return contents;
	}
	

	static final Object[][] contents = {

		{"M_UNINITIALIZED_ACCESSCONTROL",
		 "The access control interface is not initialized."},
		{"M_UNINITIALIZED_CONNECTION",
		 "No connection is initialized."},
		{"M_INVALID_USER_AGENT",
		 "Invalid user agent definition."},
		{"M_INVALID_USER_CREDS",
		 "Invalid user credentials."},
		{"M_INVALID_RESOURCE_CONTEXT",
		 "Invalid resource context."},
		{"M_INVALID_REALM",
		 "Invalid realm definition."},
		{"M_INVALID_SESSION",
		 "Invalid session definition."},
		{"M_INVALID_AGENT_NAME",
		 "Invalid agent name."},
		{"M_INVALID_LIST_ATTRIBUTES",
		 "Invalid list of attributes."},
		{"M_INVALID_RESPONSE",
		 "Invalid response."},
		{"M_INVALID_ATTRIBUTE_VALUE",
		 "Invalid attribute value."},
		{"M_FAILED_REQUEST",
		 "Failed request."},
		{"M_UNRECOGNIZED_RESPONSE",
		 "Unrecognized response code."},
	 };
}
