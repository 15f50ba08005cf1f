/*
 * Provides the connection classes' message texts as a ListResourceBundle; getName returns the base
 * name used to load it and getContents returns the static contents table of key and text pairs.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/**
 *  Defines resource bundle for the connection classes.
 **/
public class SmConnectionMessages extends ListResourceBundle {

	/** Returns bundle name 
	**/
	public static String getName() {
		// Must stay equal to this class's fully qualified name, or loading by it throws
		// MissingResourceException.
		return "com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages";
	}


	/** Returns bundle contents 
	**/
	public Object[][] getContents() {
		return contents;
	}
	

	/**
	 * Each row is a key then its text; a key given more than once would leave only one of its
	 * texts reachable, and a null key or text makes the first lookup fail.
	 */
	static final Object[][] contents = {

		{"M_INVALID_CONFIG_INFO",
		 "Invalid configuration info."},
		{"M_INVALID_POLICY_SERVER",
		 "Invalid policy server info."},
		{"M_INVALID_AGENT_NAME",
		 "Invalid agent name."},
		{"M_INVALID_HOST_NAME",
		 "Invalid host name."},
		{"M_INVALID_SHARED_SECRET",
		 "Invalid shared secret."},
		{"M_INVALID_MAXIMAL_CONNECTION_COUNT",
		 "Invalid maximal connection count."},
		{"M_INVALID_DEFAULT_CONNECTION_COUNT",
		 "Invalid default connection count."},
		{"M_INVALID_CONNECTION_NUMBER",
		 "Invalid number of connections."},		  
		{"M_INVALID_TIMEOUT",
		 "Invalid timeout value."},		  
		{"M_INVALID_REQUEST_COUNTER",
		 "Invalid request counter."},		  
		{"M_INVALID_ATTRIBUTE_VALUE",
		 "Invalid attribute value."},		  
		{"M_FAILED_TO_ADD_SERVERS",
		 "Unable to configure any servers."},		  
		 { "M_FAILED_ENABLING_ANY_CLUSTERS",
		   "Failed to enable any clusters."},		  
		 { "M_CLUSTER_NOT_INITIALIZED",
		   "Attempting operate on an uninitialized cluster"},
		 { "M_CLUSTER_ALREADY_INITIALIZED",
		   "Attempting to initialize a configured cluster"},		  
		 { "M_INVALID_CONFIGURATION_PROPERTIES",
		   "Invalid configuration properties used to create connections."},		  
  };
}
