package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmRegHostMessages;
import com.talbevel.util.Fips140Mode;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

/**
 * Provides a variety of utility methods for this package.
 */
public class Util implements SmAgentApiConstants {

	public static final String CLASS_NAME = "Util";

	private static final String ADDRESS_SEPARATOR = ":";
	private static final String OPENING_SQUARE_BRACKET = "[";
	private static final String CLOSING_SQUARE_BRACKET = "]";
	private static final String IPV6_ADDRESS_SEPERATOR = CLOSING_SQUARE_BRACKET + ADDRESS_SEPARATOR;

	private static final String MESSAGES_CLASSNAME = SmRegHostMessages.getName();

	// Default message bundle
	private static ResourceBundle c_bundle = ResourceBundle
			.getBundle(MESSAGES_CLASSNAME);

	private static final Object KEY_READ = new Integer(0x00020019);
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern(
			"HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	private static final String MULTI_AGENT_DELIMITER = ",";

	public static final int DEFAULT_FAILOVER_THRESHHOLD = 100;
	public static final String DEBUG_ENABLE_PROPERTY = "com.ca.siteminder.sdk.agentapi.enableDebug";
	
	// Log levels
	public static final int LOG_LEVEL_FATAL = 1;
	public static final int LOG_LEVEL_ERROR = 2;
	public static final int LOG_LEVEL_WARNING = 3;
	public static final int LOG_LEVEL_INFO = 4;
	public static final int LOG_LEVEL_TRACE = 5;
	
	public static final String FATAL_LOG_KEY = "SMFATAL: ";
	public static final String WARNING_LOG_KEY = "SMWARNING: ";
	public static final String ERROR_LOG_KEY = "SMERROR: ";
	public static final String INFO_LOG_KEY = "SMINFO: ";
	public static final String TRACE_LOG_KEY = "SMTRACE: ";
	
	public static final String LOG_PARTS_SEPARATOR = ", ";

	public static final String FIPS_MODE_COMPAT = "COMPAT";
	public static final String FIPS_MODE_MIGRATE = "MIGRATE";
	public static final String FIPS_MODE_FIPSONLY = "ONLY";
	public static final String FIPS140_MODE_ENV = "CA_SM_PS_FIPS140";
	
	/*
	 *  Logging is enabled ONLY if a command line property 
	 *  'com.ca.siteminder.sdk.agentapi.enableDebug' set to true is supplied
	 */
	private static boolean c_logEnabled = Boolean.getBoolean(DEBUG_ENABLE_PROPERTY);

	private static final String AGENTAPI_BUILD_PROPERTIES = "smagentapibuild";
	private static String c_versionInfo = null;

	static {
		// Read version info from properties file
		ResourceBundle buildInfo = ResourceBundle
				.getBundle(AGENTAPI_BUILD_PROPERTIES);
		// The build properties are joined as "k1=v1, k2=v2" with no trailing separator; the order
		// follows the bundle's key enumeration.
		Enumeration keys = buildInfo.getKeys();
		StringBuffer kp;
		String key;
		String value;
		kp = new StringBuffer();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			value = buildInfo.getString(key);
			kp.append(key + "=" + value);
			if (keys.hasMoreElements()) {
				kp.append(LOG_PARTS_SEPARATOR);
			}
		}
		c_versionInfo = kp.toString();

		// Display the version info if logging is enabled
		if (c_logEnabled) {				
			displayInfo(c_versionInfo);
		}
	}

	public static void display(int debugLevel, String className,
			String methodName, String text) {
		// Checking first avoids building the message when logging is off.
		if (!c_logEnabled) {			
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(className);
		sb.append(LOG_PARTS_SEPARATOR);
		sb.append(methodName);
		sb.append(LOG_PARTS_SEPARATOR);
		sb.append(text);
		String finalOut = sb.toString();
		// Levels 1 to 3 go to System.err and 4 to 5 to System.out; any other level is dropped
		// silently.
		switch (debugLevel) {		
		case LOG_LEVEL_FATAL:
			// System.err...
			displayFatal(finalOut);
			break;
		case LOG_LEVEL_ERROR:
			// System.err...
			displayError(finalOut);
			break;
		case LOG_LEVEL_WARNING:
			// System.err...
			displayWarning(finalOut);
			break;
		case LOG_LEVEL_INFO:
			// System.out...
			displayInfo(finalOut);
			break;
		case LOG_LEVEL_TRACE:
			// System.out...
			displayTrace(finalOut);
			break;
		default:
			break;
		}
	}

	/**
	 * Print error info to System.err if debug is enabled
	 * 
	 * @param error
	 */
	public static void displayError(String error) {
		displayError(ERROR_LOG_KEY, error);
	}

	/**
	 * Print warning info to System.err if debug is enabled
	 * 
	 * @param error
	 */
	public static void displayWarning(String error) {
		displayError(WARNING_LOG_KEY, error);
	}

	/**
	 * Print fatal info to System.err if debug is enabled
	 * 
	 * @param error
	 */
	public static void displayFatal(String error) {
		displayError(FATAL_LOG_KEY, error);
	}

	/**
	 * Put out information to System.out
	 * 
	 * @param text
	 */
	public static void displayInfo(String text) {
		String prefix = INFO_LOG_KEY;
		displayOut(prefix, text);
	}

	/**
	 * Put out information to System.out
	 * 
	 * @param text
	 */
	public static void displayTrace(String text) {
		String prefix = TRACE_LOG_KEY;
		displayOut(prefix, text);
	}
	
	/**
	 * Get the logging enabled status
	 */
	public static boolean isLogEnabled() {
		return c_logEnabled;
	}

	/**
	 * Print error info to System.err if debug is enabled
	 * 
	 * @param error
	 */
	protected static void displayError(String prefix, String error) {
		Date d = new Date(System.currentTimeMillis());
		// The timestamp is built even when logging is off; only the print is skipped.
		if (c_logEnabled)
			System.err.println(DATE_FORMAT.format(d.toInstant()) + " ["
					+ Thread.currentThread().getName() + "] " + prefix + error);
	}

	/**
	 * Put out information to System.out
	 * 
	 * @param text
	 */
	protected static void displayOut(String prefix, String text) {
		Date d = new Date(System.currentTimeMillis());
		if (c_logEnabled)
			System.out.println(DATE_FORMAT.format(d.toInstant()) + " ["
					+ Thread.currentThread().getName() + "] " + prefix + text);
	}

	/**
	 * Return the appropriate boolean value for a string
	 * 
	 * @param str
	 *            string to be converted
	 */
	public static final boolean isTrueOrYes(String str) {
		// Null counts as false; " YES " and "True" count as true after trimming and lowercasing.
		if (str == null) {
			return false;
		}

		str = str.trim().toLowerCase();
		if (str.equals("yes") || str.equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Get all the configuration attributes for agent configuration
	 * 
	 * @param configFilePath
	 *            the full pathname of the configuration file to be processed
	 * @param agentName
	 *            the name of the agent associated with this connection. Can be
	 *            null when using 5.x configuration file with hostconfigobject
	 *            property
	 * @return map of attributes retrieved
	 */
	public static Map getConfigAttributes(String configFilePath,
			String agentName) throws SmConfigException,
			SmCryptoProviderException {

		if (isLogEnabled())
			display(LOG_LEVEL_TRACE, CLASS_NAME, "getConfigAttributes",
					"Retrieving contents for config file = " + configFilePath);		

		Map hostData;
		hostData = Util.getConfigFileAttributes(configFilePath);

		String hostConfig = (String) hostData.get(SM_CONF_HOSTCONFIG);
		String hostConfigFile = (String) hostData.get(SM_CONF_HOSTCONFIGFILE);

		if (isLogEnabled())
			display(LOG_LEVEL_TRACE, CLASS_NAME, "getConfigAttributes",
					"hostConfigObject = " + hostConfig
							+ ", hostConfigFile = " + hostConfigFile);		

		// The map gets the host settings, the server list, the host config file path and, for 4.x,
		// the agent name.
		Map result = new HashMap(12);

		// Always pass the hostConfigObject if present.
		if (null != hostConfig) {
			result.put(SM_CONF_HOSTCONFIG.getName(), hostConfig);
		}

		// If hostConfigObject is present it is used and hostConfigFile is
		// ignored.

		// 5.x init with hostconfigobject
		if (hostConfig != null) {
			if (isLogEnabled())
				display(LOG_LEVEL_TRACE, CLASS_NAME, "getConfigAttributes",
						"Processing a 5.x config file with hostConfigObject");			
			// With hostConfigObject present, the FIPS mode and host settings come from this same
			// file.
			String fipsMode = (String) hostData.get(SM_CONF_FIPS_MODE);
			Fips140Mode fipsObject = Fips140Mode.getFips140ModeObject();
			// The mapping is "MIGRATE" to 2, "ONLY" to 3 and anything else, including a missing
			// value, to 1; the same mapping appears in the hostconfigfile branch and in
			// resolveSetting, and they must stay in step.
			if (FIPS_MODE_MIGRATE.equals(fipsMode)) {
				fipsObject.setMode(Fips140Mode.FIPS140_MIGRATE);
			} else if (FIPS_MODE_FIPSONLY.equals(fipsMode)) {
				fipsObject.setMode(Fips140Mode.FIPS140_ONLY);
			} else {
				fipsObject.setMode(Fips140Mode.FIPS140_COMPAT);
			}
			fillHostConfigAttributes(result, hostData);
			result.put(SM_CONF_HOSTCONFIGFILE.getName(), configFilePath);
			// 5.x init with hostconfigfile
		} else if (hostConfigFile != null) {
			if (isLogEnabled())
				display(LOG_LEVEL_TRACE, CLASS_NAME, "getConfigAttributes",
					"Processing a 5.x config file with host configuration in file "
							+ hostConfigFile);			
			// With hostConfigFile, the host settings and FIPS mode come from the named file, and
			// that file's path is recorded as the host config file instead of configFilePath.
			Map innerHostData = getConfigFileAttributes(hostConfigFile);
			String fipsMode = (String) innerHostData.get(SM_CONF_FIPS_MODE);
			Fips140Mode fipsObject = Fips140Mode.getFips140ModeObject();
			if (FIPS_MODE_MIGRATE.equals(fipsMode)) {
				fipsObject.setMode(Fips140Mode.FIPS140_MIGRATE);
			} else if (FIPS_MODE_FIPSONLY.equals(fipsMode)) {
				fipsObject.setMode(Fips140Mode.FIPS140_ONLY);
			} else {
				fipsObject.setMode(Fips140Mode.FIPS140_COMPAT);
			}
			fillHostConfigAttributes(result, innerHostData);
			result.put(SM_CONF_HOSTCONFIGFILE.getName(), hostConfigFile);
			// Must be 4.x
		} else {
			if (isLogEnabled())
				display(LOG_LEVEL_TRACE, CLASS_NAME, "getConfigAttributes",
					"Processing a 4.x config file");
			if (isLogEnabled())
				display(LOG_LEVEL_TRACE, CLASS_NAME, "getConfigAttributes",
					"Map=" + hostData);
			// The passed agentName is validated against the names in the
			// 4.x file.
			String agentName4x = resolve4xAgentName(agentName,
					(List) hostData.get(SM_CONF_AGENTNAME),
					(String) hostData.get(SM_CONF_DEFAULT_AGENTNAME));
			// A null here means no usable agent name, so the 4.x path fails rather than building a
			// map without a host name.
			if (null == agentName4x) {
				throw new SmConfigException("Missing 4.x agent name");
			} else {
				fillHostConfigAttributes(result, hostData);
				// In 4.x files the resolved agent name serves as both host name and agent name.
				result.put(SM_CONF_HOST_NAME.getName(), agentName4x);
				result.put(SM_CONF_AGENTNAME.getName(), agentName4x);
				result.put(SM_CONF_HOSTCONFIGFILE.getName(), configFilePath);
			}
		}
		return result;

	}
	
	public static SmInitDef createSmInitDef(Map configData, String configFilePath)
		throws SmAgentApiNotInitializedException, SmAgentApiConnectionException,
			SmConfigException {
		
		display(LOG_LEVEL_TRACE, CLASS_NAME, "createSmInitDef", "Started");
		
		String sEnableFailover = (String) configData
				.get(SM_CONF_ENABLE_FAILOVER.getName());
		boolean bEnableFailover = false;
		// A missing failover value counts as false.
		if (isTrueOrYes(sEnableFailover)) {
			bEnableFailover = true;
		}

		SmConfigFile commonConfig = null; 
		// The host config file recorded by getConfigAttributes wins over configFilePath, so a 5.x
		// hostconfigfile setup reads its common settings from the inner file.
		if (null != configData.get(SM_CONF_HOSTCONFIGFILE.getName())) {
			commonConfig = SmConfigFile.getInstance( (String) configData.get(SM_CONF_HOSTCONFIGFILE.getName()));
		} else {
			commonConfig = SmConfigFile.getInstance(configFilePath);
		}

		// Server list
		List serverList = (List) configData
				.get(SM_CONF_POLICY_SERVER.getName());
		String serverString = null;

		// A null or empty server list leaves serverString null.
		if (serverList != null && serverList.size() > 0) {
			StringBuffer serverBuff = new StringBuffer();
			for (int i = 0; i < serverList.size(); i++) {
				serverBuff.append(parseServer((String)serverList.get(i)));
				
				if (i < serverList.size() - 1) {
					serverBuff.append(SmInitDef.SERVER_SEPARATOR);
				}
			}
			serverString = serverBuff.toString();
		}				

		SmInitDef mysmi = new SmInitDef(
				commonConfig, 
				serverString, 
				(String) configData.get(SM_CONF_HOST_NAME.getName()), 
				(String) configData.get(SM_CONF_SHARED_SECRET.getName()),
				(String) configData.get(SM_CONF_MAX_SOCKETS_PER_PORT.getName()), 
				(String) configData.get(SM_CONF_MIN_SOCKETS_PER_PORT.getName()),
				(String) configData.get(SM_CONF_NEW_SOCKET_STEP.getName()),
				(String) configData.get(SM_CONF_REQUEST_TIMEOUT.getName()), 
				bEnableFailover, 
				bEnableFailover ? DEFAULT_FAILOVER_THRESHHOLD : 0, 
				null
				);

		display(LOG_LEVEL_TRACE, CLASS_NAME, "createSmInitDef", 
				"Created SmInitDef: " + mysmi);
		
		return mysmi;
	}
	
	/**
	 * Parses a comma separated server entry whose first field is the host.
	 * The first non-empty one of the following three fields is used as the
	 * port; without one, port 44442 is used.
	 *  
	 * @param server
	 *          The 4.x formatted entry describing the policy server.
	 * @return
	 *          The server address with the associated port number.
	 */
	private static String parseServer(String server) {
		// Fields are comma separated with the host first; for "ps1,,44443" the second field is
		// empty, so the third gives the port and the result is "ps1:44443".
		String[] fields = server.split(MULTI_AGENT_DELIMITER);
		
		// assemble the values.
		String port = String.valueOf(SmInitDef.DEFAULT_POLICY_SERVER_PORT);
		String address = fields[0];
		
		// A field holding only spaces is skipped, but a chosen port is used untrimmed.
		if ((fields.length > 1) && (fields[1] != null) && (fields[1].trim().length() != 0)) {
			port = fields[1];
		} else if ((fields.length > 2) && (fields[2] != null) && (fields[2].trim().length() != 0)) {
			port = fields[2];
		} else if ((fields.length > 3) && (fields[3] != null) && (fields[3].trim().length() != 0)) {
			port = fields[3];
		}
		
		// IPv6 address can be a native IPv6 address [hh:hh:hh::hh] which needs to be enclosed in brackets
		// The address may be literal IP address or follow DNS lookup form.
		String updatedAddress = cleanIPv6Address(address);
 
		// build hostname:portname pair.
		return updatedAddress + ADDRESS_SEPARATOR + port;
	}	
	
	
	/**
	 * IPv6 address can be a native IPv6 address [hh:hh:hh::hh] which needs to be enclosed in brackets
	 * The address may be literal IP address or follow DNS lookup form.
	 * 
	 * @param address
	 * @return
	 */
	public static String cleanIPv6Address(String address) {
	   // Only an address holding a colon and having neither bracket is wrapped: "fe80::1" becomes
	   // "[fe80::1]", while "host" and "[fe80::1]" pass through unchanged.
	   return ((!address.startsWith(OPENING_SQUARE_BRACKET)
	      && !address.endsWith(CLOSING_SQUARE_BRACKET)) && (address.indexOf(ADDRESS_SEPARATOR) != -1)) ?
	        OPENING_SQUARE_BRACKET + address + CLOSING_SQUARE_BRACKET : address;
	}
	
	
	/**
	 * Creates an SmInitDef from the attributes of the given configuration
	 * file. Non-existent attributes are passed on as null.
	 * 
	 * @throws SmAgentApiNotInitializedException
	 * @throws SmAgentApiConnectionException
	 */
	public static SmInitDef createSmInitDef(String configFilePath)
			throws SmConfigException, SmCryptoProviderException,
			SmAgentApiConnectionException, SmAgentApiNotInitializedException {
		return createSmInitDef(configFilePath, null);
	}

	/**
	 * Creates an SmInitDef from the attributes of the given configuration
	 * file for the given agent. Non-existent attributes are passed on as null.
	 * 
	 * @throws SmAgentApiNotInitializedException
	 * @throws SmAgentApiConnectionException
	 */
	public static SmInitDef createSmInitDef(String configFilePath,
			String agentName) throws SmConfigException,
			SmCryptoProviderException, SmAgentApiConnectionException,
			SmAgentApiNotInitializedException {		
		display(LOG_LEVEL_TRACE, CLASS_NAME, "createSmInitDef-agentName", "Started");		
		return createSmInitDef(getConfigAttributes(configFilePath, agentName), configFilePath);
	}	
	
	/**
	 * Reads all the configuration parameters from the configuration file.
	 * 
	 * @param pathName
	 *            This is the path of the file
	 * @return a Map containing the config data.
	 * @see SmInitDef
	 * @see java.util.Map
	 */
	public static Map getConfigFileAttributes(String pathName)
			throws SmConfigException, SmCryptoProviderException {
		SmConfigFile sCf = null;
		Map value = null;

		// The file is closed even when reading fails; the exception still propagates.
		try {
			sCf = SmConfigFile.getInstance(pathName);
			sCf.read();
			value = sCf.getAllAttributes();
		} finally {
			if (sCf != null) {
				sCf.close();
			}
		}

		// If getAllAttributes returned null, this loop throws when logging is on.
		if (isLogEnabled())
			for (Object key : value.keySet())
				display(LOG_LEVEL_TRACE, CLASS_NAME, "getConfigFileAttributes",
					" Key:" + key + ", Value:" + value.get(key));		

		return value;
	}

	/**
	 * Values are copied from keys that are the constants themselves into keys that are their
	 * names; absent values are stored as null.
	 */
	private static void fillHostConfigAttributes(Map config4x, Map config5x) {
		display(LOG_LEVEL_TRACE, CLASS_NAME, "fillHostConfigAttributes", "Started");
		config4x.put(SM_CONF_HOSTCONFIG.getName(),
				config5x.get(SM_CONF_HOSTCONFIG));
		config4x.put(SM_CONF_HOST_NAME.getName(),
				config5x.get(SM_CONF_HOST_NAME));
		config4x.put(SM_CONF_SHARED_SECRET.getName(),
				config5x.get(SM_CONF_SHARED_SECRET));
		config4x.put(SM_CONF_MAX_SOCKETS_PER_PORT.getName(),
				config5x.get(SM_CONF_MAX_SOCKETS_PER_PORT));
		config4x.put(SM_CONF_MIN_SOCKETS_PER_PORT.getName(),
				config5x.get(SM_CONF_MIN_SOCKETS_PER_PORT));
		config4x.put(SM_CONF_NEW_SOCKET_STEP.getName(),
				config5x.get(SM_CONF_NEW_SOCKET_STEP));
		config4x.put(SM_CONF_REQUEST_TIMEOUT.getName(),
				config5x.get(SM_CONF_REQUEST_TIMEOUT));
		config4x.put(SM_CONF_ENABLE_FAILOVER.getName(),
				config5x.get(SM_CONF_ENABLE_FAILOVER));

		// The policy server list is mandatory.
		List server = (List) config5x.get(SM_CONF_POLICY_SERVER);
		// A missing server list aborts with IllegalArgumentException, not SmConfigException, so
		// callers catching only the declared exceptions will not catch it.
		if (null == server) {
			display(LOG_LEVEL_ERROR, CLASS_NAME,
					"fillHostConfigAttributes",
					"smhost.conf missing server property = "
							+ SM_CONF_POLICY_SERVER.getName());
					throw new IllegalArgumentException(
							"Missing smhost.conf server property = "
									+ SM_CONF_POLICY_SERVER.getName());
		}
		config4x.put(SM_CONF_POLICY_SERVER.getName(), server);
	}

	/**
	 * Validate 4.x agent name trying to match passed to 4.x file to allow
	 * passed name to override default Return null when no agent name
	 */
	private static String resolve4xAgentName(String agentName, List names,
			String defaultName) {

		if (isLogEnabled())
				display(LOG_LEVEL_TRACE, CLASS_NAME, "resolve4xAgentName",
					"Passed name = " + agentName + ", agentNames = " + names
							+ ", default name = " + defaultName);

		// A passed name is an agent name override by caller
		if (null != agentName && !agentName.trim().equals("")) {

			// Validate passed name exists in list
			String[] nameSet = null;
			boolean bVerifiedPassedName = false;
			if (null != names) {
				for (int i = 0; i < names.size(); i++) {
					nameSet = ((String) names.get(i))
							.split(MULTI_AGENT_DELIMITER);
					if ((nameSet != null) && (nameSet.length != 0)) {
						for (int j = 0; j < nameSet.length; j++) {
							// The match is exact and case sensitive, and entries are not trimmed,
							// so "a, b" does not match "b".
							if (agentName.equals(nameSet[j])) {
								bVerifiedPassedName = true;
								break;
							}
						}
						if (bVerifiedPassedName) {
							break;
						}
					}
				}
				if (bVerifiedPassedName) {
					display(LOG_LEVEL_INFO, CLASS_NAME,
							"resolve4xAgentName",
							"Resolved 4.x config file to passed agent name = "
									+ agentName);
					return agentName;
				}
				// Try default
			}
			if (null == defaultName) {
				display(
						LOG_LEVEL_ERROR,
						CLASS_NAME,
						"resolve4xAgentName",
						"4.x config file does not contain matching agent name or default agent to "
								+ agentName);
				return null;
			}
			// Compare defaultName with the passed name
			if (!defaultName.equals(agentName)) {
				display(LOG_LEVEL_ERROR, CLASS_NAME,
						"resolve4xAgentName",
						"4.x passed agent name does not match default agent name");
				return null;
			}
			return agentName;
		}
		// No name passed so grab default name. No validation is made
		// with list since not passed.
		if (null == defaultName) {
			display(LOG_LEVEL_ERROR, CLASS_NAME, "resolve4xAgentName",
					"No agent named resolved from 4.x config file");
			return defaultName;
		} else {
			if (isLogEnabled())
				display(LOG_LEVEL_INFO, CLASS_NAME, "resolve4xAgentName",
					"Resolved 4.x config file to default agent name = "
							+ defaultName);
			return defaultName;
		}
	}

	public static String getVersion() {
		return c_versionInfo;
	}

	/**
	 * Parses host, host:port, [hh:hh:hh::hh] or [hh:hh:hh::hh]:port.
	 * Returns an InetSocketAddress object that contains the host and port; if
	 * no valid port number is present, port number is set to 44442
	 */
	public static InetSocketAddress parseHostNPort(String hostNport) throws SmAgentApiException 
	{
		int port = SmInitDef.DEFAULT_POLICY_SERVER_PORT;
		int indPos = -1;
		
		if (hostNport.startsWith(OPENING_SQUARE_BRACKET)) {
			indPos = hostNport.indexOf(CLOSING_SQUARE_BRACKET);
			if (indPos <= 0) {
				throw new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_ADDRESS"));
			}
			// The port is looked for only after "]:", so "[hh::hh]" with no port keeps the default
			// 44442 and the brackets stay on the host.
			indPos = hostNport.indexOf(IPV6_ADDRESS_SEPERATOR);
			if (indPos > 0 ) {
				String portStr = hostNport.substring(indPos + IPV6_ADDRESS_SEPERATOR.length());
				try {
					port  = Integer.parseInt(portStr);
					// The host is cut to just past the closing bracket, and only after the port
					// parsed, so a bad port such as "[hh::1]:x" leaves the whole input as the host
					// with port 44442.
					hostNport = hostNport.substring(0, indPos + 1);
				}catch (NumberFormatException e) {
					port = SmInitDef.DEFAULT_POLICY_SERVER_PORT;							
				}				
			} 
		}else {
			// A leading colon (indPos 0) is not taken as a port separator, so ":80" is passed on
			// whole as the host.
			indPos = hostNport.indexOf(ADDRESS_SEPARATOR);
			if (indPos > 0) {
				// A second colon marks an unbracketed IPv6 literal such as "fe80::1", so the
				// colons are not read as a port and the whole string stays the host with port
				// 44442.
				if (hostNport.indexOf(ADDRESS_SEPARATOR, indPos + 1) > 0) {
					port = SmInitDef.DEFAULT_POLICY_SERVER_PORT;
				} else {
					try {
						port  = Integer.parseInt(hostNport.substring(indPos + ADDRESS_SEPARATOR.length()));
						// The host is trimmed only when the port parsed; "host:abc" stays whole as
						// the host with port 44442.
						hostNport = hostNport.substring(0, indPos);
					}catch (NumberFormatException e) {
						port = SmInitDef.DEFAULT_POLICY_SERVER_PORT;							
					}	
				}
			}
		}
		
		return new InetSocketAddress(hostNport,	port);		
	}
	
	/**
	 * returns value of the requested registry entry 
	 */
	public static String getValueFromRegistry(String keyName, String keyValue) {

		String strRet = null;

		try{
		    // get java root node
		    Preferences root = Preferences.systemRoot();
		    
		    Class registry = root.getClass();
		    Class[] oParam; 
		    Object[] params;
		    Method openKey;
		    Method queryValue = null;
		    Method close = null;
		   
		    int hookey = -1;

		    if (registry != null) {
		    	openKey = null;
			    
			    // The openKey signature is picked from the running Java version: two parameters on
			    // 1.4.1 and three otherwise. The invoke below must use the same choice, or the
			    // argument count will not match.
			    if(System.getProperty(SYSTEM_JAVA_PROP).startsWith(JAVA_1_4_1_VER)){
			    	oParam = new Class[] { byte[].class, int.class };
				    openKey = registry.getDeclaredMethod("openKey", oParam);
			    } else {
			    	 oParam = new Class[] { byte[].class, int.class, int.class };
			    	 openKey = registry.getDeclaredMethod("openKey", oParam);
			    }
			    
			    if (openKey != null) {
			    	openKey.setAccessible(true);
			    	 
				    // closeKey is called with the key handle to close the key
				    close = registry.getDeclaredMethod("closeKey", new Class[] { int.class });
				    if (close != null) {
				    	close.setAccessible(true);
				    }
				    
				    // WindowsRegQueryValueEx reads the value
				    queryValue = registry.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] { int.class, byte[].class });
				    if (queryValue != null) {
				    	queryValue.setAccessible(true);
				    }
				    
				    // Invoke "openKey" method
				    if(System.getProperty(SYSTEM_JAVA_PROP).startsWith(JAVA_1_4_1_VER)){
				    	params = new Object[] {toByteArray(keyName), KEY_READ};
				    	hookey = ((Integer) openKey.invoke(root,params)).intValue();
				    } else {
				    	params = new Object[] {toByteArray(keyName), KEY_READ, KEY_READ};
				    	hookey = ((Integer) openKey.invoke(root,params)).intValue();
				    }
			    }
			    	
			    if (queryValue != null) {
			    	// The key handle from openKey is passed here; if openKey was not found the
			    	// handle stays -1.
			    	byte[] buff = (byte[])queryValue.invoke(root, new Object[] { new Integer (hookey), toByteArray(keyValue) });
			    	// The returned bytes are decoded with the platform charset and trimmed.
			    	strRet = (buff != null) ? new String(buff).trim() : null;
			    }
					
			    params = new Object[] {new Integer (hookey)};
				
			    if (close != null) {
			    	close.invoke(root, params);
			    }
			        
		    }   
		    
		} catch(Exception e){
			strRet = null;
		}	
	
		return strRet;
		
	}
	
	
	private static byte[] toByteArray(String str) {
		byte[] result = null;
		if (str != null) {
			// One extra byte keeps a trailing zero byte after the characters, and each char is cut
			// to its low 8 bits, so only single-byte characters pass through intact.
			result = new byte[str.length() + 1];
			for (int i = 0; i < str.length(); i++) {
				result[i] = (byte) str.charAt(i);
			}
			result[str.length()] = 0;
		}
		return result;
	}
	
	/**
	 * determines FIPS 140-2 mode
	 */
	public static int resolveSetting() {
		String setting = null;
		String javaVer = System.getProperty(SYSTEM_JAVA_PROP);
		// On Java 1.4 the mode is read from a system property of this name, otherwise from the
		// environment variable.
		if(javaVer != null && javaVer.startsWith(JAVA_14_VER)) {
			setting = System.getProperty(FIPS140_MODE_ENV);
		} else {
			setting = System.getenv(FIPS140_MODE_ENV);
		}
		// An unset or unknown value gives 1.
		int pFipsMode = Fips140Mode.FIPS140_COMPAT;
		if (FIPS_MODE_MIGRATE.equals(setting)) {
			pFipsMode = Fips140Mode.FIPS140_MIGRATE;
		} else if (FIPS_MODE_FIPSONLY.equals(setting)) {
			pFipsMode = Fips140Mode.FIPS140_ONLY;
		}
		return pFipsMode; 
		
	}
		
}
