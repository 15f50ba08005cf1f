/*
 * Holds the configuration component's message texts as a ListResourceBundle, loaded by the base
 * name from getName; getContents returns the static contents array of key and text pairs.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/**
 * Defines resource bundle to use for 
 * the configuration components.
 **/
public class SmConfigMessages extends ListResourceBundle {

	/** Returns bundle name 
	**/
	public static String getName() {
		return "com.ca.siteminder.sdk.agentapi.resources.SmConfigMessages";
	}


	/** Returns bundle contents 
	**/
	public Object[][] getContents() {
		return contents;
	}
	

	/**
	 * Ten of the thirteen texts end in a colon and a space, and three of those also start with a
	 * space, so a value can follow them and they can follow another text, as in "Invalid
	 * configuration attribute: " then " Received type: "; keep that spacing when editing.
	 */
	static final Object[][] contents = {

		{"M_FAILURE_OPEN_CHANNEL",
		 "Failed to open file channel: "},
		{"M_FAILURE_LOCK_SHARED",
		 "Failed to obtain a shared lock on file: "},
		{"M_FAILURE_LOCK_EXCLUSIVE",
		 "Failed to obtain an exclusive lock on file: "},
		{"M_INVALID_ATTRIBUTE",
		 "Invalid configuration attribute: "},
		{"M_RECEIVED_TYPE",
		 " Received type: "},
		{"M_EXPECTED_TYPE",
		 " Expected type: "},
		{"M_INVALID_TYPE",
		 " Invalid type: "},
		{"M_NOT_SUPPORTED_DES3",
		  "Triple-DES encryption is not supported."},
		{"M_NOT_SUPPORTED_FORMAT",
		  "This attribute format is not supported: "},
		{"M_MALFORMED_LINE_NO_QUOTES",
		  "The property value lacks quotes: "},
		{"M_MALFORMED_LINE_EMPTY_NAME",
		  "The property name is empty: "},
		{"M_NOT_MULTIVALUE",
		 "Multi-value operation attempted on single-value attribute"},
		{"M_NOT_SINGLEVALUE",
		 "Single-value operation attempted on multi-value attribute"},
  };
}
