package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrFormats;
import com.ca.siteminder.sdk.agentapi.management.SmManagementCommands;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliAttributeIds;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliRequestCodes;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliResponseCodes;

/**
 * SiteMinder Agent API constants.
 */
public interface SmAgentApiConstants
        extends
                SmAgentApiAttributeConstants,
                SmConfigAttrDefinitions,
                SmAgentTliResponseCodes,
                SmAgentTliRequestCodes,
                SmAgentTliAttributeIds,
                SmManagementCommands,
                SmConfigAttrFormats,
                SmAgentApiReason {

    /**
     * The high byte holds the major version, so 0x600 reads as 6.0. VERSION is the value sent when
     * the caller does not choose one.
     */
    static final int VERSION_6 = 0x600;
    /**
     * Code that uses VERSION follows this alias, so moving it to a new version changes what every
     * default caller sends.
     */
    static final int VERSION = VERSION_6;

    // Common status codes returned from Agent API methods
    /** Invalid parameter error */
    static final int INVALID_PARAMETER = -4;
    /** No connection error */
    static final int NOCONNECTION = -3;
    /** Timeout error */
    static final int TIMEOUT = -2;
    /** General failure */
    static final int FAILURE = -1;
    /** No error */
    static final int SUCCESS = 0;

    /** Yes */
    static final int YES = 1;
    /** No */
    static final int NO = 2;
    /** Challenged */
    static final int CHALLENGE = 3;
    /** Unresolved */
    static final int UNRESOLVED = 4;

    /**
     * Character encoding used by the SDK.
     */
    public static final String SM_ENCODING = "UTF-8";

    /**
     * This is read once when the interface is initialised, so later changes to the system property
     * are never seen.
     */
    static final String LINE_SEPARATOR = System.getProperty("line.separator");

    // WebAgent registry configuration key.
    static final String WA_REGKEY_DEFAULT = "SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS";
    /**
     * These are value names under the WA_REGKEY_DEFAULT registry key. They are matched as
     * lowercase strings, so the case must not change.
     */
    static final String WA_REGKEY_CONF_FILE = "configfile";
    static final String WA_REGKEY_AGENT_NAME = "agentnamelist";
    static final String WA_REGKEY_DEFAULT_AGENT_NAME = "defaultagentname";
    static final String WA_REGKEY_SERVER_LIST = "policyserverlist";
    static final String WA_REGKEY_MAX_SOCKETS_PER_PORT = "maxsocketsperport";
    static final String WA_REGKEY_MIN_SOCKETS_PER_PORT = "minsocketsperport";
    static final String WA_REGKEY_NEW_SOCKET_STEP = "newsocketstep";
    static final String WA_REGKEY_REQUEST_TIMEOUT = "requesttimeout";
    /**
     * The shared secret is read from the registry under this name, so the value should not be
     * written to logs.
     */
    static final String WA_REGKEY_SHARED_SECRET = "sharedsecret";
    static final String WA_REGKEY_AGENT_KEY = "agentkey";
    static final String WA_REGKEY_FAILOVER = "enablefailover";

    /**
     * System property key for java version.
     */
    static final String SYSTEM_JAVA_PROP = "java.version";
    /**
     * Environment variable for enabling FIPS140-2 support in
     * SiteMinder Agent API.
     */
    static final String FIPS140_ENV_VAR = "CA_SM_PS_FIPS140";
    /**
     * Java version string for 1.4.0.
     */
    static final String JAVA_14_VER = "1.4";
    /**
     * Java version string for 1.4.1.
     */
    static final String JAVA_1_4_1_VER = "1.4.1";
}
