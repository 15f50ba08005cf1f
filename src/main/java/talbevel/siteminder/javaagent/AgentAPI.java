package talbevel.siteminder.javaagent;

import com.ca.siteminder.sdk.agentapi.LegacyAgentApi;
import com.ca.siteminder.sdk.agentapi.LegacyAgentApiAdapter;
import com.ca.siteminder.sdk.agentapi.SmAgentApi;
import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiImpl;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttribute;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementResult;
import com.talbevel.util.Fips140Mode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class AgentAPI implements LegacyAgentApi, SmAgentApiConstants
{

    // return codes
    public static final int INVALID_SESSIONID = -57;
    public static final int INVALID_MGMTCTXDEF = -56;
    public static final int INVALID_ATTRLIST = -55;
    public static final int INVALID_TSR = -54;
    public static final int INVALID_SESSIONDEF = -53;
    public static final int INVALID_USERCREDS = -52;
    public static final int INVALID_REALMDEF = -51;
    public static final int INVALID_RESCTXDEF = -50;
    public static final int NOCONNECTION = -3;
    public static final int TIMEOUT = -2;
    public static final int FAILURE = -1;
    public static final int SUCCESS = 0;
    public static final int YES = 1;
    public static final int NO = 2;
    public static final int CHALLENGE = 3;
    public static final int UNRESOLVED = 4;

    // credential types
    public static final int CRED_NONE = 0;
    public static final int CRED_BASIC = 1;
    public static final int CRED_DIGEST = 2;
    public static final int CRED_X509CERT = 4;
    public static final int CRED_X509CERT_USERDN = 8;
    public static final int CRED_X509CERT_ISSUERDN = 16;
    public static final int CRED_CERT_OR_BASIC = 32;
    public static final int CRED_NT_CHAL_RESP = 64;
    public static final int CRED_CERT_OR_FORM = 128;
    public static final int CRED_XML_DOCUMENT_MAPPED = 256;
    public static final int CRED_XML_DSIG = 512;
    public static final int CRED_XML_DSIG_XKMS = 1024;
    public static final int CRED_SAML = 2048;
    public static final int CRED_XML_WSSEC = 8192;
    public static final int CRED_SSLREQUIRED = 0x1000000;
    public static final int CRED_FORMREQUIRED = 0x2000000;
    public static final int CRED_ALLOWSAVECREDS = 0x4000000;
    public static final int CRED_METADATA_REQUIRED = 0x20000000;

    // Private attribute types (reserved types)
    public static final int ATTR_AUTH_DIR_NAME = 213;
    public static final int ATTR_AUTH_DIR_SERVER = 214;
    public static final int ATTR_AUTH_DIR_NAMESPACE = 215;
    public static final int ATTR_USERMSG = 216;
    public static final int ATTR_USERDN = 218;

    // Private Attribute Types (reserved types)
    public static final int ATTR_AUTH_DIR_OID = 151;
    public static final int ATTR_USERUNIVERSALID = 152;
    public static final int ATTR_IDENTITYSPEC = 156;
    public static final int ATTR_STARTSESSIONTIME = 154;
    public static final int ATTR_LASTSESSIONTIME = 155;
    public static final int ATTR_DEVICENAME = 200;
    public static final int ATTR_SESSIONID = 205;
    public static final int ATTR_CLIENTIP = 208;
    public static final int ATTR_SESSIONSPEC = 209;
    public static final int ATTR_USERNAME = 210;
    public static final int ATTR_IDLESESSIONTIMEOUT = 225;
    public static final int ATTR_MAXSESSIONTIMEOUT = 226;

    // Cache Clean Notices
    public static final int AFFILIATE_KEY_UPDATE = 189;
    public static final int AGENT_KEY_UPDATE_NEXT = 190;
    public static final int AGENT_KEY_UPDATE_LAST = 191;
    public static final int AGENT_KEY_UPDATE_CURRENT = 192;
    public static final int AGENT_KEY_UPDATE_PERSISTENT = 193;
    public static final int CACHE_FLUSH_ALL = 194;
    public static final int CACHE_FLUSH_ALL_USERS = 195;
    public static final int CACHE_FLUSH_THIS_USER = 196;
    public static final int CACHE_FLUSH_ALL_REALMS = 197;
    public static final int CACHE_FLUSH_THIS_REALM = 198;

    public static final int ATTR_STATUS_MESSAGE = 158;
    public static final int ATTR_SERVICE_DATA = 164;

    // Size in bytes of a certificate hash.
    public static final int CERT_HASH_SIZE = 20;

    // Arguments for the enum parameter for selecting which server to connect to
    public static final int AZ_SERVER = 0;
    /** Authentication server */
    public static final int AUTH_SERVER = 1;
    /** Accounting server */
    public static final int ACCT_SERVER = 2;

    private static final String CLASS_NAME = AgentAPI.class.getName();

    private static final String CLUSTER_PREFIX = "cluster_";

    private static final String THRESHOLD_ATTRIBUTE = "threshold";

    private static final String WINDOWS_PLATFORM = "Windows";

    private static final String CLUSTER_SERVER_SEPARATOR = "&";

    /**
     * Constructor.
     */
    public AgentAPI()
    {
        m_adapter = new LegacyAgentApiAdapter();
    }

    /**
     * Initializes the agent with the given init values.
     *
     * @param initValues values that need to be cached by the Java object.
     * @return SUCCESS, FAILURE, or NOCONNECTION
     */
    public int init(InitDef initValues)
    {
        if (initValues == null)
        {
            return m_adapter.init(null);
        }

        // If the caller did not set the op mode, then use the resolved mode.
        if (0 == initValues.getCryptoOpMode())
        {
            int cryptoOpMode = Util.resolveSetting();
            initValues.setCryptoOpMode(cryptoOpMode);
        }

        return m_adapter.init(initValues, initValues.getConfigFileName());
    }

    /**
     * Uninitializes the agent API object.
     *
     * @return SUCCESS
     */
    public int unInit()
    {
        return m_adapter.unInit();
    }

    /**
     * Determines whether or not the resource for the resource context
     * definition is protected under a realm.
     *
     * @param agentName agent name you want to do it as.
     * @param rcDef     ResourceContextDef structure.
     * @param rDef      optional - can be null. On success the structure will
     *                  get filled with information about the realm.
     * @return state
     */
    public int isProtected(String agentName, ResourceContextDef rcDef, RealmDef rDef)
    {
        return m_adapter.isProtected(agentName, rcDef, rDef);
    }

    /**
     * Similar to isProtected, but takes a resource argument.
     *
     * @param agentName agent name you want to do it as.
     * @param rcDef     ResourceContextDef structure.
     * @param rDef      optional - can be null. On success the structure will
     *                  get filled with information about the realm.
     * @return state
     */
    public int isProtectedEx(String agentName, ResourceContextDef rcDef,
                             RealmDef rDef, String resource)
    {
        return m_adapter.isProtectedEx(agentName, rcDef, rDef, resource);
    }

    /**
     * Performs login against realm and returns a SessionDef in a success case.
     * The sessionDef can be used to look up attributes which will be returned.
     *
     * @param agentName agent name you want to do it as.
     * @param rcDef     ResourceContextDef structure.
     * @param rDef      RealmDef structure.
     * @param creds     UserCredential Structure.
     * @param session   optional in/out and can be null. On success it contains
     *                  the sessionSpec information for the user.
     * @param attrs     optional in/out. On success request attributes will be
     *                  returned in it.
     * @return SUCCESS, YES, or NO.
     */
    public int login(String agentName, ResourceContextDef rcDef,
                     RealmDef rDef, UserCredentials creds, SessionDef session,
                     AttributeList attrs)
    {
        return m_adapter.login(agentName, rcDef, rDef, creds, session, attrs);
    }

    /**
     * Similar to login, but takes a resource as an argument.
     *
     * @param agentName agent name you want to do it as.
     * @param rcDef     ResourceContextDef structure.
     * @param rDef      RealmDef structure.
     * @param creds     UserCredential Structure.
     * @param session   optional in/out and can be null. On success it contains
     *                  the sessionSpec information for the user.
     * @param attrs     optional in/out. On success request attributes will be
     *                  returned in it.
     * @return SUCCESS, YES, or NO.
     */
    public int loginEx(String agentName, ResourceContextDef rcDef,
                       RealmDef rDef, UserCredentials creds, SessionDef session,
                       AttributeList attrs, String resource)
    {
        return m_adapter.loginEx(agentName, rcDef, rDef, creds, session, attrs, resource);
    }

    /**
     * Performs validation against a user's session ticket and allows user info
     * to be retreived from it. The session ticket (sessionSpec and
     * sessionTicket) must be set in the SessionDef.
     *
     * @param agentName agent name you want to do it as.
     * @param rcDef     ResourceContextDef structure.
     * @param rDef      RealmDef structure.
     * @param creds     UserCredential structure.
     * @param session   on success will include the session ticket.
     * @param attrs     on success will include the authorized roles.
     * @return SUCCESS, YES, or NO and the session ticket.
     */
    public int validate(String agentName, ResourceContextDef rcDef,
                        RealmDef rDef, UserCredentials creds, SessionDef session,
                        AttributeList attrs)
    {
        return m_adapter.validate(agentName, rcDef, rDef, creds, session, attrs);
    }

    /**
     * Similar to validate, but takes a resource as an argument.
     *
     * @param agentName agent name you want to do it as.
     * @param rcDef     ResourceContextDef structure.
     * @param rDef      RealmDef structure.
     * @param creds     UserCredential structure.
     * @param session   on success will include the session ticket.
     * @param attrs     on success will include the authorized roles.
     * @return SUCCESS, YES, or NO and the session ticket.
     */
    public int validateEx(String agentName, ResourceContextDef rcDef,
                          RealmDef rDef, UserCredentials creds, SessionDef session,
                          AttributeList attrs, String resource)
    {
        return m_adapter.validateEx(agentName, rcDef, rDef, creds, session, attrs, resource);
    }

    /**
     * Performs authorization for a user's session ticket and allows user info
     * to be retreived from it. The session ticket (sessionSpec and
     * sessionTicket) must be set in the SessionDef.
     *
     * @param agentName      agent name you want to do it as.
     * @param resourceAction action string you want to perform on resource.
     * @param rcDef          ResourceContextDef structure.
     * @param rDef           RealmDef structure.
     * @param session        on success will include the session ticket.
     * @param attrs          on success will include the authorized roles.
     * @return SUCCESS, YES, NO or FAILURE.
     */
    public int authorize(String agentName, String resourceAction,
                         ResourceContextDef rcDef, RealmDef rDef,
                         SessionDef session, AttributeList attrs)
    {
        return m_adapter.authorize(agentName, resourceAction, rcDef, rDef, session, attrs);
    }

    /**
     * Similar to authorize, but takes further arguments.
     *
     * @param agentName      agent name you want to do it as.
     * @param resourceAction action string you want to perform on resource.
     * @param rcDef          ResourceContextDef structure.
     * @param rDef           RealmDef structure.
     * @param session        on success will include the session ticket.
     * @param attrs          on success will include the authorized roles.
     * @param strResource    strResource.
     * @param freeform       freeform.
     * @param bStrict        bStrict.
     * @return SUCCESS, YES, NO or FAILURE.
     */

    public int authorizeEx(String agentName, String resourceAction,
                           ResourceContextDef rcDef, RealmDef rDef,
                           SessionDef session, AttributeList attrs,
                           StringBuffer strResource, StringBuffer freeform, Boolean bStrict)
    {
        return m_adapter.authorizeEx(agentName, resourceAction, rcDef, rDef, session,
                attrs, strResource, freeform, bStrict);
    }

    /**
     * Tears down or logs out of a session.
     *
     * @param agentName agent name you want to do it as.
     * @param session   contains an existing sessionDef to logout from - must be
     *                  set before calling.
     * @return SUCCESS, YES, NO.
     */
    public int logout(String agentName, SessionDef session)
    {
        return m_adapter.logout(agentName, session);
    }

    /**
     * Similar to logout, but takes a resource name as well.
     *
     * @param agentName agent name you want to do it as.
     * @param session   contains an existing sessionDef to logout from - must be
     *                  set before calling.
     * @param resource  the resource
     * @return SUCCESS, YES, NO.
     */
    public int logoutEx(String agentName, SessionDef session, String resource)
    {
        return m_adapter.logoutEx(agentName, session, resource);
    }

    /**
     * Adds a log entry to the audit file on the Policy Server.
     *
     * @param agentName agent name you want to do it as.
     * @param action    the requested action specified in the HTTP_RESOURCE tag.
     * @param rc        resource Context Definition describing the resource to
     *                  protect
     * @param realm     an optional realmDef
     * @param session   contains an existing sessionDef - can be null
     * @return SUCCESS, FAILURE
     */
    public int audit(String agentName, String action, ResourceContextDef rc,
                     RealmDef realm, SessionDef session)
    {
        return m_adapter.audit(agentName, action, rc, realm, session);
    }

    /**
     * Performs a transaction with the policy server for user related
     * management actions.
     */
    public int doManagement(ManagementContextDef mgmtDef, AttributeList attrs)
    {
        return m_adapter.doManagement(mgmtDef, attrs);
    }

    /**
     * Updates attributes within the users session.
     *
     * @param agentName agent name you want to do it as.
     * @param action    the requested action specified in the HTTP_RESOURCE tag.
     * @param rc        resource Context Definition describing the resource to
     *                  protect
     * @param realm     an optional realmDef
     * @param session   contains an existing sessionDef
     * @param attrs     set of request attributes
     * @param outAttrs  out attributes which will contain the results.
     * @return SUCCESS, FAILURE, INVALID_RESCTXDEF, INVALID_REALMDEF,
     *         INVALID_SESSIONDEF, or INVALID_ATTRLIST
     */
    public int updateAttributes(String agentName, String action, ResourceContextDef rc,
                                RealmDef realm, SessionDef session, AttributeList attrs, AttributeList outAttrs)
    {
        return m_adapter.updateAttributes(agentName, action, rc, realm, session, attrs, outAttrs);
    }

    private Map parseHostConfigAttributes(List hostConfigAttributes)
            throws UnsupportedEncodingException
    {
        if (Util.isLogEnabled())
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "parseHostConfigAttributes",
                    "Parsing total attributes = " + hostConfigAttributes.size());

        // Sized at about 1.35 times the input count so the default 0.75 load factor does not force
        // a rehash; for 20 attributes the initial capacity is 27. The map keeps insertion order,
        // so later passes see cluster entries in the order the host config listed them.
        Map parsedAttributes =
                new LinkedHashMap((int) Math.ceil(hostConfigAttributes.size() * 1.35));
        String name;
        String value;
        // Stays -1 until the first cluster's threshold is read; -1 means "no threshold seen" and
        // keeps the threshold key out of the result.
        int threshold = -1;
        String clusterValue;

        Iterator itr = hostConfigAttributes.iterator();

        while (itr.hasNext())
        {
            SmAttribute attribute = (SmAttribute) itr.next();
            // 144 is the id of a config setting attribute
            if (attribute != null &&
                    attribute.getId() == SmAgentTli_ConfigData &&
                    attribute.getValue() != null)
            {
                value = new String(attribute.getValue(), "UTF-8");
                if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "parseHostConfigAttributes",
                            "Processing TLI config attribute id = " + attribute.getId() +
                                    ", value = " + value);
                }

                int equalsIndex = value.indexOf('=');
                // A value with no '=' or with '=' in first place has no usable name and is dropped
                // without a log line.
                if (equalsIndex > 0)
                {
                    // Names are lower-cased here, so later lookups against config attribute names
                    // must also use lower case.
                    name = value.substring(0, equalsIndex).trim().toLowerCase();
                    value = value.substring(equalsIndex + 1);
                    if (Util.isLogEnabled())
                    {
                        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "parseHostConfigAttributes",
                                "Processing hostConfig name = " + name + ", value = " + value);
                    }

                    // Always true after substring; an empty value after '=' is still stored and
                    // left to the caller to skip.
                    if (value != null)
                    {
                        if (name.startsWith(CLUSTER_PREFIX))
                        {
                            // Found cluster entries
                            int clusterEntry = Integer.parseInt(
                                    name.substring(CLUSTER_PREFIX.length()));
                            int totalServers = Integer.parseInt(value);
                            if (Util.isLogEnabled())
                            {
                                Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                        "parseHostConfigAttributes", "Processing cluster# = " +
                                                clusterEntry + ", total servers = " + totalServers);
                            }

                            StringBuffer clusterValueBuf = new StringBuffer();
                            // Consumes the following attributes as servers without checking their
                            // id, so the host config must list exactly totalServers entries after
                            // each cluster header. Stops early if the list runs out.
                            for (int clusterServers = 0; clusterServers < totalServers &&
                                    itr.hasNext(); clusterServers++)
                            {
                                attribute = (SmAttribute) itr.next();
                                if (Util.isLogEnabled())
                                {
                                    Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                            "parseHostConfigAttributes",
                                            "Processing expected server attribute: " + attribute);
                                }

                                // A server attribute with a null value is skipped but still counts
                                // toward totalServers.
                                if (attribute.getValue() != null)
                                {
                                    String clusterServer = new String(attribute.getValue(), "UTF-8");
                                    if (Util.isLogEnabled())
                                    {
                                        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                                "parseHostConfigAttributes",
                                                "Processing server = " + clusterServer);
                                    }
                                    clusterValueBuf.append(clusterServer);
                                    clusterValueBuf.append(CLUSTER_SERVER_SEPARATOR);
                                }

                            }

                            // Drops the trailing separator; servers "a" and "b" give "a&b". If no
                            // server had a value the buffer is empty and the value stays empty,
                            // which getConfig skips.
                            clusterValue = clusterValueBuf.toString().
                                    substring(0, Math.max(0, clusterValueBuf.length() - 1));
                            if (Util.isLogEnabled())
                            {
                                Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                        "parseHostConfigAttributes",
                                        "Inserting cluster to parsedAttribute list: " +
                                                clusterValue);
                            }
                            parsedAttributes.put(CLUSTER_PREFIX + clusterEntry, clusterValue);

                            // The next item should be the threshhold value.
                            if (itr.hasNext())
                            {
                                attribute = (SmAttribute) itr.next();
                                // Only the first cluster sets the threshold; the value is parsed
                                // as a float and truncated, so "50.9" becomes 50.
                                if (threshold < 0 &&
                                        attribute.getValue() != null &&
                                        attribute.getId() == SmAgentTli_ConfigData)
                                {
                                    String thresholdStr = new String(attribute.getValue(), "UTF-8");
                                    if (Util.isLogEnabled())
                                    {
                                        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                                "parseHostConfigAttributes",
                                                "Received threshhold attribute = " + thresholdStr);
                                    }
                                    float i_threshold = Float.parseFloat(thresholdStr);
                                    threshold = (int) i_threshold;
                                }
                            }
                        }
                        else if (name.equals(
                                SM_CONF_POLICY_SERVER.getName()))
                        {
                            // The policy server setting may repeat, so its values are gathered
                            // into a List in arrival order instead of replacing one another;
                            // getConfig later casts this entry to List.
                            List policyServerList = (List) parsedAttributes.get(name);
                            if (policyServerList == null)
                                policyServerList = new ArrayList();

                            policyServerList.add(value);
                            parsedAttributes.put(name, policyServerList);
                            if (Util.isLogEnabled())
                            {
                                Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                        "parseHostConfigAttributes",
                                        "Inserting to parsedAttributes policyserver = " +
                                                value + ", currentListSize = " + policyServerList.size());
                            }
                        }
                        else
                        {
                            if (Util.isLogEnabled())
                            {
                                Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                        "parseHostConfigAttributes",
                                        "Inserting to parsedAttributes single-value " +
                                                "name = " + name + ", value = " + value);
                            }

                            parsedAttributes.put(name, value);
                        }
                    }
                }
            }
            else
            {
                if (attribute != null && Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "parseHostConfigAttributes",
                            "Ignoring non-TLI config attribute id = " + attribute.getId() +
                                    ", value = " + ((attribute.getValue() == null) ? null : new String(attribute.getValue(), "UTF-8")));
                }
            }
        }

        // Written last so the threshold key follows all cluster keys in iteration order; getConfig
        // reads it by key only when it processes a cluster entry.
        if (threshold >= 0)
        {
            parsedAttributes.put(THRESHOLD_ATTRIBUTE, String.valueOf(threshold));
        }

        return parsedAttributes;
    }

    /**
     * Connects with the file's settings only long enough to fetch the named host config object,
     * then returns its settings parsed into a new map. That map replaces the file's map in
     * getConfig.
     */
    private Map loadHostConfigAttributes(Map configAttributes) throws SmAgentApiException
    {
        SmInitDef initDef = Util.createSmInitDef(configAttributes, null);
        SmAgentApi smAgentApi = new SmAgentApiImpl();
        SmAgentApiManagementResult hostConfigObject = null;

        Map parsedAttributes = null;

        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                "loadHostConfigAttributes", "About to call SmAgentApiImpl.init()");
        try
        {
            smAgentApi.init(initDef);
            hostConfigObject =
                    smAgentApi.getHostConfig(
                            (String) configAttributes.get(SM_CONF_HOSTCONFIG.getName()));
        }
        catch (SmAgentApiException smae)
        {
            // Rethrown so the caller sees the failure; the finally block below still closes the
            // connection first.
            throw smae;
        }
        finally
        {
            // A failure to close is only logged, so it never hides the result or exception of the
            // fetch.
            try
            {
                smAgentApi.close();
            }
            catch (SmAgentApiException smae)
            {
                if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "loadHostConfigAttributes",
                            "Failed to close the connection from bootstrapping");
                    smae.printStackTrace();
                }
            }
        }

        // Also reached when init or getHostConfig returned normally without a result, or when the
        // server refused the lookup; these cases are turned into exceptions so getConfig reports
        // FAILURE.
        if (hostConfigObject == null || !hostConfigObject.isSuccess())
        {
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "loadHostConfigAttributes",
                    "No hostconfig object results");
            throw new SmAgentApiException("No bootstrapping hostconfig object result");
        }

        if (hostConfigObject.getAttributeList() == null)
        {
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "loadHostConfigAttributes",
                    "No hostconfig object result attributes");
            throw new SmAgentApiException("No bootstrapping hostconfig object result attributes");
        }

        try
        {
            parsedAttributes =
                    parseHostConfigAttributes(hostConfigObject.getAttributeList());
        }
        catch (UnsupportedEncodingException uee)
        {
            // Wrapped so getConfig needs to handle only SmAgentApiException for this step.
            throw new SmAgentApiException(uee);
        }

        return parsedAttributes;
    }

    /**
     * From the given config file and agent name, retrieves the config
     * parameters into the given initDef.
     *
     * @param initDef    Init Definition struct to be filled in with
     *                   configuration information.
     * @param agentName  name of the key entry to select from the file.
     * @param configFile config file name
     * @return SUCCESS if successful, FAILURE otherwise.
     */
    public int getConfig(InitDef initDef, String agentName, String configFile)
    {
        if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "getConfig",
                "Started: configPath = " + configFile);

        if (initDef == null)
        {
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfig", "Null argument passed");
            return FAILURE;
        }

        Map configAttributes = null;
        // true means settings come from a config file; it is cleared only while searching the
        // registry and set again if the registry names a config file.
        boolean useReg = true;

        if (configFile == null)
        {
            // without a config file the settings can only come from the
            // Windows registry
            String osname = System.getProperty("os.name");
            // Without a config file only Windows can supply settings, so any other OS or a missing
            // os.name fails at once.
            if ((null == osname) || !osname.startsWith(WINDOWS_PLATFORM))
            {
                return FAILURE;
            }

            String tempValue;
            boolean foundName = false;

            useReg = false;

            // search for the path
            tempValue =
                    Util.getValueFromRegistry(
                            WA_REGKEY_DEFAULT,
                            WA_REGKEY_CONF_FILE);
            // A registry config file path sends the method to the file branch below, with
            // agentName passed through unchanged.
            if ((null != tempValue) && (0 < tempValue.length()))
            {
                // good found it
                configFile = tempValue;
                useReg = true;
            }

            // check if found otherwise do it this way
            if (false == useReg)
            {
                if ((null != agentName) && (0 < agentName.length()))
                {
                    tempValue =
                            Util.getValueFromRegistry(
                                    WA_REGKEY_DEFAULT,
                                    WA_REGKEY_AGENT_NAME);
                    // The agent name list value becomes the host name when the given agent name
                    // matches an entry of the default agent name value.
                    String replaceName = tempValue;

                    tempValue =
                            Util.getValueFromRegistry(
                                    WA_REGKEY_DEFAULT,
                                    WA_REGKEY_DEFAULT_AGENT_NAME);

                    if ((null != tempValue) && (0 < tempValue.length()))
                    {
                        // have a list to inspect
                        if (0 <= tempValue.indexOf(','))
                        {
                            // seperate them out
                            StringTokenizer st =
                                    new StringTokenizer(tempValue, ",");
                            while (st.hasMoreTokens())
                            {
                                tempValue = st.nextToken();
                                if (null != tempValue)
                                {
                                    if (tempValue.equals(agentName))
                                    {
                                        foundName = true;
                                        initDef.setHostName(replaceName);
                                    }
                                }
                            }
                        }
                        // its a single entry
                        else
                        {
                            if (tempValue.equals(agentName))
                            {
                                foundName = true;
                                initDef.setHostName(replaceName);
                            }
                        }
                    }

                    if (false == foundName)
                    {
                        return FAILURE;
                    }
                }
                // if no agentname then use the default agent name
                else
                {
                    // search for the name
                    tempValue =
                            Util.getValueFromRegistry(
                                    WA_REGKEY_DEFAULT,
                                    WA_REGKEY_DEFAULT_AGENT_NAME);
                    if ((null == tempValue) || (0 == tempValue.length()))
                    {
                        return FAILURE;
                    }
                    initDef.setHostName(tempValue);
                }

                tempValue =
                        Util.getValueFromRegistry(
                                WA_REGKEY_DEFAULT,
                                WA_REGKEY_FAILOVER);
                // The value must be present even though any text that Util.isTrueOrYes rejects
                // just turns failover off.
                if ((null == tempValue) || (0 == tempValue.length()))
                {
                    return FAILURE;
                }
                boolean enablefailover = Util.isTrueOrYes(tempValue);
                initDef.setFailOver(enablefailover);

                // search for the sharedSecret
                tempValue =
                        Util.getValueFromRegistry(
                                WA_REGKEY_DEFAULT,
                                WA_REGKEY_SHARED_SECRET);
                if ((null == tempValue) || (0 == tempValue.length()))
                {
                    return FAILURE;
                }
                initDef.setSharedSecret(tempValue);

                List policyServerList = new ArrayList();

                // lets search for the serverlist
                tempValue =
                        Util.getValueFromRegistry(
                                WA_REGKEY_DEFAULT,
                                WA_REGKEY_SERVER_LIST);
                if ((null == tempValue) || (0 == tempValue.length()))
                {
                    return FAILURE;
                }

                // The whole registry value is passed as a single server string, so parseServer
                // splits it on commas into address and ports.
                policyServerList.add(tempValue);
                List serverList =
                        createPolicyServerClusterList(policyServerList, enablefailover);


                int i;
                String maxSocketsStr;
                String minSocketsStr;
                String newSocketStepStr;

                // search for the requesttimeout
                tempValue =
                        Util.getValueFromRegistry(
                                WA_REGKEY_DEFAULT,
                                WA_REGKEY_REQUEST_TIMEOUT);
                if ((null == tempValue) || (0 == tempValue.length()))
                {
                    return FAILURE;
                }
                String requestTimeOutStr = tempValue;

                // search for the maxsockets
                maxSocketsStr =
                        Util.getValueFromRegistry(
                                WA_REGKEY_DEFAULT,
                                WA_REGKEY_MAX_SOCKETS_PER_PORT);
                if ((null == maxSocketsStr) || (0 == maxSocketsStr.length()))
                {
                    return FAILURE;
                }

                // search for the minsockets
                minSocketsStr =
                        Util.getValueFromRegistry(
                                WA_REGKEY_DEFAULT,
                                WA_REGKEY_MIN_SOCKETS_PER_PORT);
                if ((null == minSocketsStr) || (0 == minSocketsStr.length()))
                {
                    return FAILURE;
                }

                // search for the newsocketstep
                newSocketStepStr =
                        Util.getValueFromRegistry(
                                WA_REGKEY_DEFAULT,
                                WA_REGKEY_NEW_SOCKET_STEP);
                if ((null == newSocketStepStr) || (0 == newSocketStepStr.length()))
                {
                    return FAILURE;
                }


                // Socket and timeout values apply to every server alike. A non-numeric value
                // throws NumberFormatException, which nothing in this branch catches.
                for (i = 0; i < serverList.size(); i++)
                {
                    ServerDef server = (ServerDef) serverList.get(i);

                    // set max min and step
                    server.connectionMax = Integer.parseInt(maxSocketsStr);
                    server.connectionMin = Integer.parseInt(minSocketsStr);
                    server.connectionStep = Integer.parseInt(newSocketStepStr);
                    server.timeout = Integer.parseInt(requestTimeOutStr);

                    initDef.addServerDef(server);
                }

                return SUCCESS;
            }
        }

        // read the settings from the config file
        if (true == useReg)
        {
            List policyServerList = null;
            try
            {
                // Any read or parse error of the file becomes FAILURE and leaves initDef
                // untouched.
                configAttributes = Util.getConfigAttributes(configFile, agentName);
            }
            catch (Exception e)
            {
                if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfig",
                            "Error parsing config file, failing: " + e);
                    e.printStackTrace();
                }
                return FAILURE;
            }

            // Set the configFileName property
            String configFileAttr =
                    (String) configAttributes.get(
                            SM_CONF_HOSTCONFIGFILE.getName());
            // The file may name a different config file; that name wins over the path that was
            // passed in.
            if (configFileAttr == null)
            {
                initDef.setConfigFileName(configFile);
            }
            else
            {
                initDef.setConfigFileName(configFileAttr);
            }
            if (Util.isLogEnabled())
            {
                Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME,
                        "getConfig", "Initialized initDef with configFile = " +
                                initDef.getConfigFileName());
            }

            // these are always taken from the config file
            initDef.setHostName(
                    (String) configAttributes.get(SM_CONF_HOST_NAME.getName()));
            initDef.setSharedSecret(
                    (String) configAttributes.get(SM_CONF_SHARED_SECRET.getName()));

            // If a host config object is named, bootstrap to load its attributes
            if (configAttributes.get(SM_CONF_HOSTCONFIG.getName()) != null)
            {
                if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "getConfig",
                            "Bootstrapping to get hostConfigObject = " +
                                    configAttributes.get(SM_CONF_HOSTCONFIG.getName()));
                }

                try
                {
                    // From here on, only the host config object's settings are used for servers,
                    // sockets, timeout and failover.
                    configAttributes = loadHostConfigAttributes(configAttributes);
                }
                catch (SmAgentApiException smae)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfig",
                                "Exception loading host config attributes, " +
                                        "returning FAILURE: " + smae);
                        smae.printStackTrace();
                    }
                    return FAILURE;
                }
            }

            try
            {
                boolean hasClusterEntries = false;
                String name;
                Object value;
                String valueString = null;
                SmConfigAttribute configAttr;
                Iterator itr = configAttributes.keySet().iterator();
                boolean failover = false;
                int threshold = -1;
                // Defaults used when a setting is absent or empty: 60 for the timeout and 2 for
                // each socket count.
                long requestTimeout = SmInitDef.DEFAULT_CONNECTION_TIMEOUT;
                int maxSocketsPerPort = SmInitDef.DEFAULT_CONNECTION_MAX;
                int minSocketsPerPort = SmInitDef.DEFAULT_CONNECTION_MIN;
                int newSocketStep = SmInitDef.DEFAULT_CONNECTION_STEP;
                String clusterEntryStr;
                String clusterServers;
                int clusterIndex;
                List serverList = new ArrayList();
                List policyServerAttributes = new ArrayList();

                while (itr.hasNext())
                {
                    name = (String) itr.next();
                    value = configAttributes.get(name);

                    configAttr = SmConfigAttribute.find(name);
                    // Multi-value settings hold a List and skip the empty check. For them
                    // valueString keeps the previous attribute's string, so their branches must
                    // use value rather than valueString.
                    if (null == configAttr || !configAttr.isMultiValue())
                    {
                        if (null == value || ((String) value).trim().equals(""))
                        {
                            if (Util.isLogEnabled())
                            {
                                Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                        "getConfig", "Found null or empty value, " +
                                                "skipping attribute = " + name);
                            }
                            continue;
                        }

                        valueString = (String) value;
                    }

                    if (Util.isLogEnabled())
                    {
                        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                "getConfig", "Processing config name = " +
                                        name + ", value = " + value);
                    }

                    // Cluster entries win over the policy server list: once any cluster is found,
                    // the policy server list is ignored below.
                    if (name.startsWith(CLUSTER_PREFIX))
                    {
                        hasClusterEntries = true;
                        clusterIndex =
                                Integer.parseInt(name.substring(CLUSTER_PREFIX.length()));

                        // split takes a regex; "&" has no special meaning there, so "a&b" yields
                        // two servers, both given this cluster's index.
                        String[] clusterServerEntries =
                                valueString.split(CLUSTER_SERVER_SEPARATOR);

                        if (Util.isLogEnabled())
                        {
                            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "getConfig",
                                    "Processing cluster# = " + clusterIndex +
                                            ", total servers = " + clusterServerEntries.length);
                        }

                        for (int i = 0; i < clusterServerEntries.length; i++)
                        {
                            clusterEntryStr = clusterServerEntries[i];
                            if (Util.isLogEnabled())
                            {
                                Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                        "getConfig", "Processing cluster server: " +
                                                clusterEntryStr);
                            }

                            serverList.add(parseServer(clusterEntryStr, clusterIndex));
                        }

                        if (threshold < 0)
                        {
                            // Throws if the threshold key is missing, for example when clusters
                            // come from a file rather than a host config; the outer catch turns
                            // that into FAILURE.
                            threshold = Integer.parseInt((String)
                                    configAttributes.get(THRESHOLD_ATTRIBUTE));
                        }
                    }
                    else if (name.equals(
                            SM_CONF_POLICY_SERVER.getName()))
                    {
                        // Failover is read here, while the policy server setting is being handled,
                        // so without that setting it stays false whatever enablefailover says.
                        failover = isFailoverEnabled(configAttributes);
                        policyServerAttributes =
                                createPolicyServerClusterList((List) value, failover);
                    }
                    else if (name.equals(
                            SM_CONF_MAX_SOCKETS_PER_PORT.getName()))
                    {
                        maxSocketsPerPort = Integer.parseInt(valueString);
                    }
                    else if (name.equals(
                            SM_CONF_MIN_SOCKETS_PER_PORT.getName()))
                    {
                        minSocketsPerPort = Integer.parseInt(valueString);
                    }
                    else if (name.equals(
                            SM_CONF_NEW_SOCKET_STEP.getName()))
                    {
                        newSocketStep = Integer.parseInt(valueString);
                    }
                    else if (name.equals(
                            SM_CONF_REQUEST_TIMEOUT.getName()))
                    {
                        requestTimeout = Long.parseLong(valueString);
                    }
                }
                Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "getConfig",
                        "Completed initDef attribute setup");

                if (!hasClusterEntries)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                                "getConfig", "No clusters found, total policyserver servers = " +
                                        policyServerAttributes.size());
                    }

                    // Without clusters the threshold follows failover alone: 100 when failover is
                    // on, 0 when it is off.
                    serverList = policyServerAttributes;
                    if (failover)
                    {
                        threshold = Util.DEFAULT_FAILOVER_THRESHHOLD;
                    }
                    else
                    {
                        threshold = 0;
                    }
                }
                else if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "getConfig",
                            "Clusters found, total servers = " + serverList.size());
                }

                initDef.setFailOver(failover);

                if (threshold >= 0)
                    initDef.setFailOverThreshold(threshold);

                Fips140Mode fipsModeObj = Fips140Mode.getFips140ModeObject();
                // A crypto mode already set by the caller is kept; only 0 is replaced by the FIPS
                // mode.
                if (0 == initDef.getCryptoOpMode())
                {
                    int fipsMode = fipsModeObj.getMode();
                    initDef.setCryptoOpMode(fipsMode);
                }

                for (int i = 0; i < serverList.size(); i++)
                {
                    ServerDef server = (ServerDef) serverList.get(i);
                    if (Util.isLogEnabled())
                    {
                        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "getConfig",
                                "Adding to InitDef server=" + server.serverIpAddress +
                                        ", acct port = " + server.accountingPort +
                                        ", auth port = " + server.authenticationPort +
                                        ", az port = " + server.authorizationPort);
                    }

                    // The socket and timeout settings apply to every server, and the timeout long
                    // is cast to int.
                    server.connectionMax = maxSocketsPerPort;
                    server.connectionMin = minSocketsPerPort;
                    server.connectionStep = newSocketStep;
                    server.timeout = (int) requestTimeout;
                    initDef.addServerDef(server);
                }
            }
            catch (Exception e)
            {
                if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfig",
                            "Failed processing hostconfig attributes: " + e.getMessage());
                    e.printStackTrace();
                }
                return FAILURE;
            }
        }
        return SUCCESS;
    }

    /**
     * With failover each server gets its own cluster index starting at 1, so three servers get 1,
     * 2, 3. Without failover all of them share index 1.
     */
    public List createPolicyServerClusterList(List policyServerList, boolean failover)
    {
        List serverList = new ArrayList();
        String policyServerStr;
        int tempClusterIndex = 1;
        for (int i = 0; i < policyServerList.size(); i++)
        {
            policyServerStr = (String) policyServerList.get(i);
            if (Util.isLogEnabled())
            {
                Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                        "createPolicyServerClusterList", "Processing policy server = " + policyServerStr);
            }

            serverList.add(parseServer(policyServerStr, tempClusterIndex));
            if (failover)
            {
                tempClusterIndex++;
            }
        }
        return serverList;
    }

    private boolean isFailoverEnabled(Map configAttributes)
    {
        boolean failover = false;
        if (Util.isTrueOrYes((String)
                configAttributes.get(SM_CONF_ENABLE_FAILOVER.getName())))
        {
            failover = true;
        }
        return failover;
    }

    /**
     * Expects "address[,acctPort[,authPort[,azPort]]]". A missing or blank port becomes 44442, and
     * a non-numeric port throws NumberFormatException. "host,,44443" gives accounting 44442,
     * authentication 44443, authorization 44442.
     */
    private ServerDef parseServer(String serverName, int clusterIndex)
            throws NumberFormatException
    {
        if (Util.isLogEnabled())
        {
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
                    "parseServer", "Parsing server parts for server = " + serverName);
        }
        String[] serverNameParts = serverName.split(",");
        ServerDef server = new ServerDef();
        server.serverIpAddress = serverNameParts[0];
        // missing ports default to 44442
        server.accountingPort =
                (serverNameParts.length > 1 && serverNameParts[1] != null &&
                        serverNameParts[1].trim().length() != 0) ?
                        Integer.parseInt((serverNameParts[1].trim())) :
                        SmInitDef.DEFAULT_POLICY_SERVER_PORT;
        server.authenticationPort =
                (serverNameParts.length > 2 && serverNameParts[2] != null &&
                        serverNameParts[2].trim().length() != 0) ?
                        Integer.parseInt(serverNameParts[2].trim()) :
                        SmInitDef.DEFAULT_POLICY_SERVER_PORT;
        server.authorizationPort =
                (serverNameParts.length > 3 && serverNameParts[3] != null &&
                        serverNameParts[3].trim().length() != 0) ?
                        Integer.parseInt((serverNameParts[3].trim())) :
                        SmInitDef.DEFAULT_POLICY_SERVER_PORT;
        server.clusterSeq = clusterIndex;
        return server;
    }

    /**
     * Gets extra attributes (configuration settings) from the Policy server for
     * a particular agentName.
     */
    public int getAgentConfig(String agentName, AttributeList configValues)
    {
        return m_adapter.getAgentConfig(agentName, configValues);
    }

    /**
     * Creates an SSO ticket for a given session.
     */
    public int createSSOToken(SessionDef session, AttributeList attrs, StringBuffer ssoToken)
    {
        return m_adapter.createSSOToken(session, attrs, ssoToken);
    }

    /**
     * Validates an incoming sso Ticket.
     */
    public int decodeSSOToken(String ssoToken, TokenDescriptor sessionTokenDescriptor,
                              AttributeList attrs, boolean protectedCookie, StringBuffer params)
    {
        return m_adapter.decodeSSOToken(ssoToken, sessionTokenDescriptor, attrs, protectedCookie, params);
    }

    /**
     * Makes a hash of the certificate in the input buffer and places it in
     * outBuffer. outBuffer must allocate at least {@link #CERT_HASH_SIZE} of 20
     * bytes for the hash.
     */
    public int makeCertificateHash(BinaryBuffer inBuffer, BinaryBuffer outBuffer)
    {
        return m_adapter.makeCertificateHash(inBuffer, outBuffer);
    }

    /**
     * Sends the tunnel request.
     *
     * @param server     which server to connect to. Avaiable options are:
     *                   {@link #AZ_SERVER AZ_SERVER},
     *                   {@link #AUTH_SERVER AUTH_SERVER},
     *                   {@link #ACCT_SERVER ACCT_SERVER}
     * @param agentName  agent name you want to do it as.
     * @param action     the requested action.
     * @param rc         resource Context Definition describing the resource to
     *                   protect
     * @param tunnelData the data sent and received by the tunnel
     * @param attrs      the request attributes
     */
    public int tunnel(short server, String agentName, String action, ResourceContextDef rc,
                      TunnelServiceRequest tunnelData, AttributeList attrs)
    {
        return m_adapter.tunnel(server, agentName, action, rc, tunnelData, attrs);
    }

    /**
     * Gets the maximum bytes allowed by tunnel request.
     */
    public int getMaxTunnelBufSize()
    {
        return m_adapter.getMaxTunnelBufSize();
    }

    /**
     * Buffer can be any data which is passed in for transaction purposes.
     */
    public int transact(int op, BinaryBuffer buffer)
    {
        return m_adapter.transact(op, buffer);
    }

    /**
     * Gets the maximum bytes allowed by transact request
     */
    public int getMaxTransactBufSize()
    {
        return m_adapter.getMaxTransactBufSize();
    }

    public int getSessionVariables(String name, ResourceContextDef rc,
                                   AttributeList inAttrList, AttributeList outAttrList)
    {
        return m_adapter.getSessionVariables(name, rc, inAttrList, outAttrList);
    }

    /**
     * The resource argument is not passed on.
     */
    public int getSessionVariablesEx(String name, ResourceContextDef rc,
                                     AttributeList inAttrList, AttributeList outAttrList, String res)
    {
        // The resource argument is always replaced by null here, whatever the caller passes.
        return m_adapter.getSessionVariablesEx(name, rc, inAttrList, outAttrList, null);
    }

    public int setSessionVariables(String name, ResourceContextDef rc,
                                   AttributeList inAttrList, AttributeList outAttrList)
    {
        return m_adapter.setSessionVariables(name, rc, inAttrList, outAttrList);
    }

    /**
     * The resource argument is not passed on.
     */
    public int setSessionVariablesEx(String name, ResourceContextDef rc,
                                     AttributeList inAttrList, AttributeList outAttrList, String res)
    {
        // The resource argument is always replaced by null here, whatever the caller passes.
        return m_adapter.setSessionVariablesEx(name, rc, inAttrList, outAttrList, null);
    }

    public int delSessionVariables(String name, ResourceContextDef rc,
                                   AttributeList inAttrList, AttributeList outAttrList)
    {
        return m_adapter.delSessionVariables(name, rc, inAttrList, outAttrList);
    }

    /**
     * The resource argument is not passed on.
     */
    public int delSessionVariablesEx(String name, ResourceContextDef rc,
                                     AttributeList inAttrList, AttributeList outAttrList, String res)
    {
        // The resource argument is always replaced by null here, whatever the caller passes.
        return m_adapter.delSessionVariablesEx(name, rc, inAttrList, outAttrList, null);
    }

    /**
     * Uninitializes the agent API object.
     *
     * @throws Throwable if error occurs
     */
    protected void finalize() throws Throwable
    {
        // Uninitializes again on garbage collection, so unInit may run after the caller has
        // already called it.
        unInit();
    }

    private LegacyAgentApiAdapter m_adapter;
}
