/*
 * Holds the host registration utility's texts as a ListResourceBundle, found by the base name from
 * getName, with getContents returning the static contents table. It implements
 * SmAgentApiConstants, which lets the table name LINE_SEPARATOR unqualified; the multi-line
 * entries are joined with that constant when the class is initialized, so the usage text and file
 * header break lines exactly as it does.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;

import java.util.ListResourceBundle;

/** Defines resource bundle for the host registration
 * utility.
**/
public class SmRegHostMessages extends ListResourceBundle implements SmAgentApiConstants {

	/** Returns bundle name 
	**/
	public static String getName() {
		// Must match this class's fully qualified name, or loading the bundle by it fails.
		return "com.ca.siteminder.sdk.agentapi.resources.SmRegHostMessages";
	}


	/** Returns bundle contents 
	**/
	public Object[][] getContents() {
		return contents;
	}
	

	/**
	 * M_USAGE and M_HEADER each hold a {0} placeholder; given a MessageFormat argument x, the
	 * first line of M_HEADER becomes "# Host Registration File - x". If these texts go through
	 * MessageFormat, an added single quote or another brace would be read as format syntax, so
	 * such characters need escaping. Every M_HEADER line starts with "#" and ends with
	 * LINE_SEPARATOR, the last one included.
	 */
	static final Object[][] contents = {

		{"M_SUCCESS",
		 "Registration is successful."},
		{"M_FAILURE",
		 "Registration has failed."},
		{"M_INVALID_ADDRESS",
		 "Invalid server address."},
		{"M_INVALID_FILENAME",
		 "Invalid configuration filename."},
		{"M_INVALID_HOSTNAME",
		 "Invalid hostname."},
		{"M_INVALID_HOSTCONFIG",
		 "Invalid host configuration object."},
		{"M_INVALID_SHARED_SECRET",
		 "Invalid shared secret."},
		{"M_INVALID_USERNAME",
		 "Invalid administrator username."},
		{"M_INVALID_PASSWORD",
		 "Invalid administrator password."},
		{"M_INVALID_FIPSMODE",
		 "Invalid FIPS Mode, setting the mode to COMPAT"},
		{"M_UNINITIALIZED_CONNECTION",
		 "No connection is initialized."},
		{"M_FAILED_REGISTER_HOST",
		 "Failed to register a host config object."},
		{"M_FAILED_SHSECRET_FIPSMODE",
		 "Failed to set the shared secret config attribute for encryption to AES format"},
		{"M_CANNOT_ROLLOVER",
		 "Shared secret rollover cannot be enabled during offline registration."},
		{"M_FAILED_BACKUP",
		 "Unable to back up the configuration file."},
		{"M_FAILED_LOGIN",
		 "Unable to login as an administrator."},
		{"M_USAGE",
			"Usage:" + LINE_SEPARATOR +
			"java {0}" + LINE_SEPARATOR +
			"    -i ipAddress[:port] -u username -p password -hn hostname -hc hostconfigobject" + LINE_SEPARATOR +
			"        -i  <ipAddress[:port]> " + LINE_SEPARATOR +
			"        -hn <Name for host to be registered>" + LINE_SEPARATOR +
			"        -hc <Name of host configuration object>" + LINE_SEPARATOR +
			"        [-sh <Shared secret for the host>]" + LINE_SEPARATOR +
			"        [-rs (enable shared secret rollover for host)]" + LINE_SEPARATOR +
			"        [-u <Administrator username>]" + LINE_SEPARATOR +
			"        [-p <Administrator password>]" + LINE_SEPARATOR +
			"        [-f <File to store registration data in (defaults to ./SmHost.conf)>]" + LINE_SEPARATOR +
			"        [-o <Overwrite existing Trusted Host>]" + LINE_SEPARATOR +
			"        [-cf <Crypto FIPS140 mode (COMPAT or MIGRATE or ONLY)>]" + LINE_SEPARATOR +
			"" + LINE_SEPARATOR +
			"NOTE: Any <value> that contains spaces should be surrounded by quotes." + LINE_SEPARATOR +
			"      Example: \"value with spaces\"" + LINE_SEPARATOR +
			"NOTE: To use a literal IPv6 address with a port number, the literal address must" + LINE_SEPARATOR +
			"be enclosed in \"[\" and \"]\" characters; e.g. [2001:db8::1428:57ab]:44442"
		},
		{"M_HEADER",
		 "# Host Registration File - {0}" + LINE_SEPARATOR +
		 "#" + LINE_SEPARATOR +
		 "# This file contains bootstrap information required by" + LINE_SEPARATOR +
		 "# the SiteMinder Agent API to connect to Policy Servers" + LINE_SEPARATOR +
		 "# at startup.  Be sure the IP addresses and ports below" + LINE_SEPARATOR +
		 "# identify valid listening Policy Servers.  Please do not" + LINE_SEPARATOR +
		 "# hand edit the encrypted SharedSecret entry." + LINE_SEPARATOR
		}
  };

}
