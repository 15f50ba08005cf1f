package com.ca.siteminder.sdk.agentapi.config;

/**
 * This interface defines common attribute names used in deployment
 * configuration. Each attribute is stored in the SmConfigAttribute class.
 */
public interface SmConfigAttrDefinitions
{
	/**
	 * Host configuration file name
	 */
	SmConfigAttribute SM_CONF_HOSTCONFIGFILE = new SmConfigAttribute("hostconfigfile", null);

	/**
	 * Host configuration object
	 */
	SmConfigAttribute SM_CONF_HOSTCONFIG = new SmConfigAttribute("hostconfigobject", null);

	/**
	 * Host name
	 */
	SmConfigAttribute SM_CONF_HOST_NAME = new SmConfigAttribute("hostname", null);

	/**
	 * Agent name
	 */
	SmConfigAttribute SM_CONF_AGENTNAME =
		new SmConfigAttribute("agentname", null, true);

	/**
	 * Default agent name
	 */
	SmConfigAttribute SM_CONF_DEFAULT_AGENTNAME =
		new SmConfigAttribute("defaultagentname", null);

	/**
	 * Policy server list
	 */
	SmConfigAttribute SM_CONF_POLICY_SERVER =
		new SmConfigAttribute("policyserver", null, true);

	/**
	 * FIPS mode
	 */
	SmConfigAttribute SM_CONF_FIPS_MODE = new SmConfigAttribute("fipsmode", null);

	/**
	 * Shared secret
	 */
	SmConfigAttribute SM_CONF_SHARED_SECRET = new SmConfigAttribute("sharedsecret", "{RC2}");

	/**
	 * Shared secret creation time
	 */
	SmConfigAttribute SM_CONF_SHARED_SECRET_TIME =
		new SmConfigAttribute("sharedsecrettime", null);

	/**
	 * Indication whether failover is enabled
	 */
	SmConfigAttribute SM_CONF_ENABLE_FAILOVER =
		new SmConfigAttribute("enablefailover", null);

	/**
	 * Maximum number of sockets per port
	 */
	SmConfigAttribute SM_CONF_MAX_SOCKETS_PER_PORT =
		new SmConfigAttribute("maxsocketsperport", null);

	/**
	 * Minimum number of sockets per port
	 */
	SmConfigAttribute SM_CONF_MIN_SOCKETS_PER_PORT =
		new SmConfigAttribute("minsocketsperport", null);

	/**
	 * New socket step
	 */
	SmConfigAttribute SM_CONF_NEW_SOCKET_STEP =
		new SmConfigAttribute("newsocketstep", null);

	/**
	 * Request timeout
	 */
	SmConfigAttribute SM_CONF_REQUEST_TIMEOUT =
		new SmConfigAttribute("requesttimeout", null);
}
