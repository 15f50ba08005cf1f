package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Class SmInitDef provides access to the parameters necessary to create an SmInitDef.
 *
 * 
 */
public class SmInitDef implements SmAgentApiConstants
{
    // Constants.
    private static final String CLASS_NAME = "SmInitDef";
    private static final String MESSAGES_CLASSNAME = SmConnectionMessages.getName();
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    /** Crypto operation modes. */
    public static final int CRYPTO_OP_UNSET = 0;
    public static final int CRYPTO_OP_COMPAT = 1;
    public static final int CRYPTO_OP_MIGRATE_F1402 = 2;
    public static final int CRYPTO_OP_F1402 = 3;
    public static final int CRYPTO_OP_F1402MD5 = 4;

    /** Default Configuration Values. */
    public static final int DEFAULT_POLICY_SERVER_PORT = 44442;
    public static final int DEFAULT_CONNECTION_MAX = 2;
    public static final int DEFAULT_CONNECTION_MIN = 2;
    public static final int DEFAULT_CONNECTION_STEP = 2;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 60;

    private static final String OPENING_SQUARE_BRACKET = "[";
    private static final String CLOSING_SQUARE_BRACKET = "]";
    private static final String IPV6_ADDRESS_SEPERATOR = "]:";

    /** The PolicyServer configuration value is split into clusters, delimited by 0x3. */
    public static String CLUSTER_SEPARATOR = String.valueOf((char)0x3);

    /** The PolicyServer configuration value is split into servers, delimited by comma. */
    public static String SERVER_SEPARATOR = ",";

    // Class data
    private SmConfigFile m_smConfigFile;
    private String       m_unparsedClusterList;
    private List         m_clusters = new ArrayList();;

    // Agent Api Data.
    private String m_hostName;
    private String m_sharedSecret;
    private int    m_connectionMax;
    private int    m_connectionMin;
    private int    m_connectionStep;
    private long   m_timeout;
    private boolean m_failover;
    private int     m_failoverThreshold;
    private List    m_attributes;
    private int     m_CryptoOpMode = CRYPTO_OP_UNSET;

    /**
     * Constructor - used by Agent applications.
     *
     * @param configFile - Object containing parameters read from an agent api configuration file.
     * @param policyServers - Policy servers as a String; clusters are separated by CLUSTER_SEPARATOR,
     *      servers within a cluster by SERVER_SEPARATOR.
     * @param hostName - Name of this host as specified in the host configuration object.
     * @param sharedSecret - Shared secret, same as is specified in the host configuration object.
     * @param connectionsMax - Maximum number of connections to the policy servers.
     * @param connectionsInitial - Initial number of connections to the policy servers.
     * @param connectionStep - Number of connections to create when more are necessary.
     * @param connectionTimeout - idle time before closing connections.
     * @param failover - True if failover is enabled on the clusters in the event that no servers are available.
     * @param failoverThreshold - Minimum number of servers available. Do failover if number of available servers is below this threshold.
     * @param attributes - attributes
     * @throws SmAgentApiNotInitializedException
     */
    public SmInitDef(SmConfigFile configFile,
                    String policyServers,
                   String hostName, 
                   String sharedSecret,
                   int    connectionsMax,
                   int    connectionsInitial,
                   int    connectionStep,
                   long   connectionTimeout,
                   boolean failover,
                   int    failoverThreshold,
                   List   attributes) throws SmAgentApiNotInitializedException
    {
        this(configFile,
            null,
            policyServers,
            hostName,
            sharedSecret,
            connectionsMax,
            connectionsInitial,
            connectionStep,
            connectionTimeout,
            failover,
            failoverThreshold,
            attributes
            );
    }
    
    // constructor taking the connection parameters as strings
    public SmInitDef(SmConfigFile configFile,
                    String policyServers,
                   String hostName, 
                   String sharedSecret,
                   String connectionsMax,
                   String connectionsInitial,
                   String connectionStep,
                   String connectionTimeout,
                   boolean failover,
                   int    failoverThreshold,
                   List   attributes) throws SmAgentApiNotInitializedException
    {
        this(configFile,
            null,
            policyServers,
            hostName,
            sharedSecret,
            convertParamToInt(connectionsMax, "ConnectionMax", DEFAULT_CONNECTION_MAX),
            convertParamToInt(connectionsInitial, "ConnectionMin", DEFAULT_CONNECTION_MIN),
            convertParamToInt(connectionStep, "ConnectionStep", DEFAULT_CONNECTION_STEP),
            convertParamToLong(connectionTimeout, "ConnectionTimeout", DEFAULT_CONNECTION_TIMEOUT),
            failover,
            failoverThreshold,
            attributes
            );
    }

    /**
     * Constructor - used by Agent applications.
     *
     * @param configFile - Object containing parameters read from an agent api configuration file.
     * @param policyServers - List of Clusters, each cluster is defined as a list of Strings; each String
     *      is a host name or IP address optionally followed by port in the form "host:port". 
     * @param hostName - Name of this host as specified in the host configuration object.
     * @param sharedSecret - Shared secret, same as is specified in the host configuration object.
     * @param connectionsMax - Maximum number of connections to the policy servers.
     * @param connectionsInitial - Initial number of connections to the policy servers.
     * @param connectionStep - Number of connections to create when more are necessary.
     * @param connectionTimeout - idle time before closing connections.
     * @param failover - True if failover is enabled on the clusters in the event that no servers are available.
     * @param failoverThreshold - Minimum number of servers available. Do failover if number of available servers is below this threshold.
     * @param attributes - attributes
     * @throws SmAgentApiNotInitializedException
     */
    public SmInitDef(SmConfigFile configFile,
                       List policyServers,
                   String hostName, 
                   String sharedSecret,
                   int    connectionsMax,
                   int    connectionsInitial,
                   int    connectionStep,
                   long   connectionTimeout,
                   boolean failover,
                   int    failoverThreshold,
                   List   attributes) throws SmAgentApiNotInitializedException
    {
        this(configFile,
            policyServers,
            null,
            hostName,
            sharedSecret,
            connectionsMax,
            connectionsInitial,
            connectionStep,
            connectionTimeout,
            failover,
            failoverThreshold,
            attributes
            );
    }

    // constructor taking the connection parameters as strings
    public SmInitDef(SmConfigFile configFile,
                       List policyServers,
                   String hostName, 
                   String sharedSecret,
                   String connectionsMax,
                   String connectionsInitial,
                   String connectionStep,
                   String connectionTimeout,
                   boolean failover,
                   int    failoverThreshold,
                   List   attributes) throws SmAgentApiNotInitializedException
    {
        this(configFile,
            policyServers,
            null,
            hostName,
            sharedSecret,
            convertParamToInt(connectionsMax, "ConnectionMax", DEFAULT_CONNECTION_MAX),
            convertParamToInt(connectionsInitial, "ConnectionMin", DEFAULT_CONNECTION_MIN),
            convertParamToInt(connectionStep, "ConnectionStep", DEFAULT_CONNECTION_STEP),
            convertParamToLong(connectionTimeout, "ConnectionTimeout", DEFAULT_CONNECTION_TIMEOUT),
            failover,
            failoverThreshold,
            attributes
            );
    }
    
    /**
     * Every public constructor delegates here. Exactly one of policyServers and
     * unparsedClusterList is used: a non-null string wins, otherwise the list is parsed. Either
     * the max or the timeout check can throw before any cluster is built.
     */
    protected SmInitDef(SmConfigFile configFile,
            List policyServers,
            String unparsedClusterList,
           String hostName, 
           String sharedSecret,
           int    connectionsMax,
           int    connectionsInitial,
           int    connectionStep,
           long   connectionTimeout,
           boolean failover,
           int    failoverThreshold,
           List   attributes) throws SmAgentApiNotInitializedException
    {
        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "SmInitDef", "Started SmInitDef");

        m_smConfigFile            = configFile;
        m_hostName          = hostName;
        m_sharedSecret      = sharedSecret;
        setConnectionMax(connectionsMax);
        setConnectionMin(connectionsInitial);
        setConnectionStep(connectionStep);
        setConnectionTimeout(connectionTimeout);
        m_failover          = failover;
        m_failoverThreshold = failoverThreshold;
        m_attributes        = attributes;

        // m_failover is assigned above, so the string parser can read it when it decides how a
        // single-cluster string is split.
        if (unparsedClusterList == null)
            parseClusters(policyServers);
        else
            parseClusters(unparsedClusterList);

    }


    /**
     * Splits the string on CLUSTER_SEPARATOR into clusters. If there is exactly one cluster and
     * failover is on, each comma-separated server becomes a cluster of its own. Otherwise each
     * segment becomes one cluster. It throws if no cluster could be added, but returns quietly on
     * null, empty or blank input, leaving no clusters.
     */
    protected void parseClusters(String unparsedClusterList) throws SmAgentApiNotInitializedException
    {
        if (Util.isLogEnabled())
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "parseClusters", "Started parseClusters w/unparsed name (policyserver): " + unparsedClusterList);
        
        // The raw string is kept only for toString, and it is stored even when it turns out to be
        // blank.
        m_unparsedClusterList = unparsedClusterList;
        boolean none_success = true;
    	if( unparsedClusterList == null || unparsedClusterList.trim().length() == 0 ){
            Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME, "parseClusters", "Doing no work - recieved no or empty unparsed cluster string");
        	return;
        }
    	
       
    	// String.split drops trailing empty segments, so "a,b" followed by the separator still
    	// yields one cluster.
    	String clusers[] = unparsedClusterList.split(CLUSTER_SEPARATOR);
    	if(clusers.length ==1 ){
    		// With failover, "a,b" gives two single-server clusters, a and b. Without it, one
    		// cluster holds both servers.
    		if(m_failover){
        		String servers[] = clusers[0].split(SERVER_SEPARATOR);
        		for(int j=0; j<servers.length; j++){
        			if( addCluster(servers[j]))
                        none_success = false;
        		}
        		if( none_success)
                    throw new SmAgentApiNotInitializedException( c_bundle.getString( "M_FAILED_TO_ADD_SERVERS" ));	                	
        	}else
     	    if( !addCluster(clusers[0]))
                throw new SmAgentApiNotInitializedException( c_bundle.getString( "M_FAILED_TO_ADD_SERVERS" ));	
    	}else{
    	    for(int i=0; i<clusers.length; i++){
         	   if( addCluster(clusers[i]))
                   none_success = false;
            }
         	if( none_success)
                 throw new SmAgentApiNotInitializedException( c_bundle.getString( "M_FAILED_TO_ADD_SERVERS" ));	
    	}
    }

    /**
     * Each element must itself be a List of server strings. Non-list and null elements are skipped
     * with a log line. It throws only when no element produced a cluster, and returns quietly on a
     * null or empty outer list.
     */
    protected void parseClusters(List clusters) throws SmAgentApiNotInitializedException
    {
        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "parseClusters-clusters", "Started parseClusters w/cluster list");
        
        boolean none_success = true;
        if( clusters == null || clusters.size() == 0)
        {
            Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME, "parseClusters-clusters", "Doing no work - recieved no or empty cluster list");
            return;
        }

        for (int i=0; i<clusters.size(); i++)
        {
            List serverList;
            try
            {
                serverList = (List) clusters.get(i);
            }
            catch (ClassCastException e)
            {
                if (Util.isLogEnabled())
                    Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "parseClusters-clusters", "Server list contains wrong type: " + e);
                continue;
            }
            if (serverList != null)
            {
                if (Util.isLogEnabled())
                    Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "parseClusters-clusters", "Adding to cluster server = " + serverList);
                if (addCluster(serverList))
                    none_success = false;
            }
            else
            {
                Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "parseClusters-clusters", "Attempt to add null serverList to cluster");
            }
        }
        if (none_success)
            throw new SmAgentApiNotInitializedException( c_bundle.getString("M_FAILED_TO_ADD_SERVERS"));

    }

    /**
     * Add a cluster given its serverList represented by a String
     * @return true, if it succeeds.
     */
    protected boolean addCluster(String serverList)
    {
        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "addCluster-String serverList", "Started addCluster- String serverList");
        SmCluster cluster = new SmCluster();

        String servers[] = serverList.split(SERVER_SEPARATOR);
        try
        {
            //
            // Handle the cluster tracking object initialization.
            //
            cluster.init(servers.length, m_failoverThreshold);
            // Initialize the connection pool for properly.
            cluster.setState(SmHandle.STATE_INIT, SmHandle.STATE_DISABLED);
        }
        catch (SmAgentApiConnectionException e)
        {
            if (Util.isLogEnabled())
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "addCluster-String serverList", "Failed to initialize cluster for config = " + serverList + ": " + e);
            // Initialize the connection pool for properly.
            cluster.setState(SmHandle.STATE_INIT, SmHandle.STATE_FAILED);
            // A cluster whose init failed is never added to m_clusters, so it does not count
            // toward success in parseClusters.
            return false;
        }

        boolean added_one = false;
        for (int j=0; j<servers.length; j++)
        {
            // This returns null when the host or port cannot be parsed, and the null is passed
            // straight to addServer.
            InetSocketAddress serverAddress = getServerAddress(servers[j]);
            
            // install each server in the cluster
            try
            {
                cluster.addServer( serverAddress, this, VERSION);
                added_one = true;
            }
            catch (SmAgentApiConnectionException e)
            {
                if (Util.isLogEnabled())
                    Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "addCluster-String serverList", "Failed to add cluster server (ignoring) " + servers[j] + ": " + e);
            }
        }
        // A cluster where every server failed is dropped, so m_clusters holds only clusters with
        // at least one server.
        if (added_one )
        {
            m_clusters.add( cluster );
        }

        return added_one;
    }
    
    /**
     * This is the list form of addCluster. Elements that are null or not a String are skipped
     * without failing the whole cluster. The cluster is sized by serverList.size(), counting
     * skipped elements too.
     */
    protected boolean addCluster(List serverList)
    {
        boolean added_one = false;

        if( serverList == null )
        {
            Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "addCluster-List serverList", "Ignoring attempt to add a null cluster");
            return false;
        }

        SmCluster cluster = new SmCluster();
        try
        {
            cluster.init(serverList.size(), m_failoverThreshold);
            // Initialize the connection pool for properly.
            cluster.setState(SmHandle.STATE_INIT, SmHandle.STATE_DISABLED);
        }
        catch (SmAgentApiConnectionException e)
        {
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "addCluster-List serverList", "Failed to init cluster");
            cluster.setState(SmHandle.STATE_INIT, SmHandle.STATE_FAILED);
            return false;
        }

        for (int i=0; i<serverList.size(); i++)
        {
            String server;
            try
            {
                // Throws ClassCastException
                server = (String) serverList.get(i);
            }
            catch (ClassCastException e)
            {
                // Have not got a String object, ignore it.
                if (Util.isLogEnabled())
                    Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "addCluster-List serverList", "Server list contains wrong type: " + e);
                continue;
            }
            if (server != null)
            {
                // This can be null on a parse failure. The log in the catch below then
                // dereferences it.
                InetSocketAddress serverAddress = getServerAddress(server);

                try
                {
                    if( Util.isLogEnabled())
                    {
                        Util.display( Util.LOG_LEVEL_TRACE, CLASS_NAME, "addCluster-List serverList", "Adding to cluster server = " + server );
                    }

                    cluster.addServer( serverAddress, this, VERSION);
                    added_one = true;
                }
                catch( SmAgentApiConnectionException e )
                {
                    if (Util.isLogEnabled())
                        Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "addCluster-List serverList", "Failed to add server to cluster - IP = " + serverAddress.getHostName());
                }
            }
            else
            {
                Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "addCluster-List serverList", "Attempt to add null server to cluster");
            }
        }

        if( added_one )
        {
            m_clusters.add( cluster );
        }

        return added_one;
    }

    /** Accessor methods. */
    public SmConfigFile getSmConfigFile()
    {
        return m_smConfigFile;
    }
    public void setSmConfigFile(SmConfigFile configFile)
    {
        this.m_smConfigFile = configFile;
    }

    /**
     * Returns the live internal list, so callers see and can change the stored clusters.
     */
    public List getClusters()
    {
        return m_clusters;
    }

    public String getHostName()
    {
        return m_hostName;
    }

    public String getSharedSecret()
    {
        return m_sharedSecret;
    }
    public void setSharedSecret(String sharedSecret)
    {
        m_sharedSecret = sharedSecret;
    }

    public int getMaxConnections()
    {
        return m_connectionMax;
    }

    public int getDefaultConnections()
    {
        return m_connectionMin;
    }

    public int getConnectionIncrement()
    {
        return m_connectionStep;
    }

    public long getTimeout()
    {
        return m_timeout;
    }

    public boolean getFailover()
    {
        return m_failover;
    }

    public int getFailoverThreshold()
    {
        return m_failoverThreshold;
    }
    public List getAttributes()
    {
         return m_attributes;
    }

    /**
     * Only max and timeout are range-checked. Min and step are stored as given, including zero or
     * negative values.
     */
    protected void setConnectionMax(int connectionMax) throws SmAgentApiNotInitializedException
    {
        if(connectionMax <= 0)
            throw new SmAgentApiNotInitializedException("Connection max = " + connectionMax + " must be > 0");
        m_connectionMax = connectionMax;
    }
    protected void setConnectionMin(int connectionMin) throws SmAgentApiNotInitializedException
    {
        m_connectionMin = connectionMin;
    }
    protected void setConnectionStep(int connectionStep) throws SmAgentApiNotInitializedException
    {
        m_connectionStep = connectionStep;
    }
    protected void setConnectionTimeout(long timeout) throws SmAgentApiNotInitializedException
    {
        if(timeout <= 0)
            throw new SmAgentApiNotInitializedException("Connection timeout = " + timeout + " must be > 0");
        m_timeout = timeout;
    }
    /**
     * Returns the default for null, but an empty or malformed string throws instead of falling
     * back.
     */
    private static long convertParamToLong(String value, String paramName, long valueDefault)
    throws SmAgentApiNotInitializedException
    {
        if( value == null )
        {
            return valueDefault;
        }

        try
        {
            return Long.parseLong( value );
        }
        catch( NumberFormatException e )
        {
            if( Util.isLogEnabled() )
            {
                Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME, "convertParamToLong",
                          "Invalid number format for param = " + paramName );
            }
            throw new SmAgentApiNotInitializedException(e);
        }
    }

    /**
     * Returns the default for null. Any non-numeric text, including an empty string, becomes
     * SmAgentApiNotInitializedException with the NumberFormatException as its cause.
     */
    private static int convertParamToInt( String value, String paramName, int valueDefault)
    throws SmAgentApiNotInitializedException
    {
        if( value == null )
        {
            return valueDefault;
        }

        try
        {
            return Integer.parseInt( value );
        }
        catch( NumberFormatException e )
        {
            if( Util.isLogEnabled() )
            {
                Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME, "convertParamToInt", "Invalid number format for param = " + paramName );
            }
            throw new SmAgentApiNotInitializedException(e);
        }
    }

    
    // resolve IP address and port from policy server string
    //
    private InetSocketAddress getServerAddress(String policyServer)
    {
        InetSocketAddress socketAddress = null;

        try
        {
            socketAddress = Util.parseHostNPort(policyServer);
        }
        catch( SmAgentApiException e )
        {
            if( Util.isLogEnabled() )
            {
                Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME, "getServerAddress", "Exception caught during parsing" );
            }
        }

        return socketAddress;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("hostName=" + m_hostName);
        sb.append(", unparsedClusterList=" + m_unparsedClusterList);
        sb.append(", connectionMax=" + m_connectionMax);
        sb.append(", connectionMin=" + m_connectionMin);
        sb.append(", connectionStep=" + m_connectionStep);
        sb.append(", timeout=" + m_timeout);
        sb.append(", failover=" + m_failover);
        sb.append(", failoverThreshold=" + m_failoverThreshold);
        // The shared secret is masked, since toString output is logged.
        sb.append(", sharedSecret=" + ((m_sharedSecret == null) ? null : "********"));
        return sb.toString();
    }
    
    /**
     * Any int is accepted. Values are not checked against the CRYPTO_OP_ constants.
     */
    public void setCryptoOpMode(int param) {
        m_CryptoOpMode = param;
    }
    
    public int getCryptoOpMode() {
        return m_CryptoOpMode;
    }
}
