package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttribute;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentPacket;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliBuffer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class SmAgentApiConnection implements SmAgentApiConstants
{
	/**
	* Class name.
	*/
	private static final String CLASS_NAME = "SmAgentApiConnection";
	
	/**
	* i18n error messages class.
	*/
	private static final String MESSAGES_CLASSNAME = SmConnectionMessages.getName();
    
    /**
     * Resource bundle to obtain localized messages.
     */
	private static ResourceBundle c_bundle =
        ResourceBundle.getBundle(MESSAGES_CLASSNAME);

	/**
	* Configuration settings with default policy server cluster(s) and other information.
	*/
	private SmInitDef m_initDef = null;

	/**
	* Collection of cluster objects.
	*/
	private List m_clusters = new ArrayList();

	/**
	* Indication whether this connection has been closed.
	*/
	private boolean m_isClosed = false;

	/**
	* Thread to handle reviving inactive clusters, enabling new clusters when needed.
	*/
	private Thread m_connMgrThread = null;

	/**
	* Current cluster being used to process requests - used internally.
	*/
	private int m_currentClusterIndex = -1;

	/**
	* Prior cluster used to process requests - used internally.
	*/
	@SuppressWarnings("unused")
    private int m_previousClusterIndex = -1;

	/**
	* Timestamp of the SmInitDef used to create this connection; 0 if not set.
	*/
	private long m_timestamp = 0;

	/**
	* Lock to control access to shared data like connection state and current cluster index.
	*/
	private Object m_connMgrLock = new Object();

	/**
	* Number of seconds to sleep before continuing with cluster processing.
	*/
	private static final int SLEEP_DELAY = 30;

	/**
	* Crypto provider kept loaded for the lifetime of the class.
	*/
	private static SmCryptoProvider c_keepCryptoLoaded;
	
	
	/**
	* Static code executed once when the class is loaded to initialize the crypto provider.
	*/
	static {
		// The seed is derived from the current date string, so each class load seeds the provider
		// differently; its value matters only for keeping the provider initialized.
		byte[] seed = (new Date().toString()).getBytes();

		try {
			c_keepCryptoLoaded = SmCryptoProvider.getInstance("RC2/SHA", null, true);
			c_keepCryptoLoaded.init(seed, seed, null, SmCryptoProvider.DEFAULT_KEY_STRENGTH, true);
		} catch (SmCryptoProviderException e) {
			if (Util.isLogEnabled()) {
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "static", "Failed static load of security classes");
			}
		}
	}

	/**
	* Used to create a connection object using a specific policy server configuration file.
	*
	* @param psConfigFilename Fully-qualified file name to be used.
	* @return SmAgentApiConnection object.
	*/
	public static SmAgentApiConnection getConnection(String psConfigFilename) throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
	{
		SmAgentApiConnection connection = new SmAgentApiConnection();

		connection.init(psConfigFilename, null);
		return connection;
	}

	/**
	* Creates a new connection object using a specific SmInitDef.
	*
	* @param initDef Information to be used to discover configuration properties and policy server information.
	* @return SmAgentApiConnection object.
	*/
	public static SmAgentApiConnection getConnection(SmInitDef initDef) throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
	{
		SmAgentApiConnection connection = new SmAgentApiConnection();

		connection.init(null, initDef);
		return connection;
	}

	/**
	* Protected constructor; instances are created through getConnection.
	*/
	protected SmAgentApiConnection()
	{
	}

	/**
	* Initialization to define configuration information using a policy server configuration file or a prepared SmInitDef, and connect to policy server cluster(s).
	* One of the two parameters must be non-null.
	*
	* @param psConfigFile File name of PS.conf to be used.
	* @param initDef Configuration information prepared by application.
	*/
	protected void init(String psConfigFile, SmInitDef initDef) throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
	{	   
	    // Either a non-empty file name or an initDef must be given; an initDef wins when both are
	    // present, and the file name is then ignored.
	    if (((psConfigFile == null) || (psConfigFile.length() == 0)) && (initDef == null))
		{
	    	if (Util.isLogEnabled())
	    		Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Null parameters passed");
			throw new SmAgentApiConnectionException(c_bundle.getString("M_INVALID_CONFIG_INFO"));
		}

		m_initDef = initDef;
		if (m_initDef == null)
		{
			if (Util.isLogEnabled())
				Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Creating SmInitDef from configFile = " + psConfigFile);
			try
			{
				m_initDef = Util.createSmInitDef(psConfigFile);
			}
			catch (SmAgentApiNotInitializedException e)
			{
				if (Util.isLogEnabled())
					Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Invalid configuration properties used to create connections: " + e);
				throw new SmAgentApiConnectionException(FAILURE, c_bundle.getString("M_INVALID_CONFIGURATION_PROPERTIES"), e);
			}
		}
		else if (Util.isLogEnabled())
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Got SmInitDef from args, config file = " + ((m_initDef.getSmConfigFile() == null) ? "<none>" : m_initDef.getSmConfigFile().getFilename()));
		// The cluster list comes from the SmInitDef itself, so the connection and the SmInitDef
		// share the same list object.
		m_clusters = m_initDef.getClusters();

		// Error if no clusters to process.
		if ((m_clusters == null) || (m_clusters.size() == 0))
		{
			if (Util.isLogEnabled())
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Found no clusters in SmInitDef");
			throw new SmAgentApiConnectionException(c_bundle.getString("M_INVALID_POLICY_SERVER"));
		}

		// Try to enable the cluster(s).
		boolean enablingFailed = true;
		// Clusters are tried in list order and the loop stops at the first that enables, so
		// earlier clusters are preferred; later clusters stay in their existing state and are left
		// to the connection manager thread.
		synchronized (m_connMgrLock)
		{
			for (Iterator i = m_clusters.iterator(); i.hasNext();)
			{
				SmCluster cluster = (SmCluster)i.next();
				if (Util.isLogEnabled())
					cluster.logStats();
				if (cluster.enable())
				{
					if (Util.isLogEnabled())
						Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "init", "Enabled cluster - setting active");
					// setState(from, to) appears to change state only when the cluster is in the
					// from state; here 3 moves to 2 for a cluster that enabled and 3 moves to 1
					// for one that failed.
					cluster.setState(SmHandle.STATE_DISABLED, SmHandle.STATE_ACTIVE);
					enablingFailed = false;
					break;
				}
				if (Util.isLogEnabled())
					Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "init", "Could not enable cluster - setting inactive");
				cluster.setState(SmHandle.STATE_DISABLED, SmHandle.STATE_INACTIVE);
			}
		}
		// If cluster(s) enabling failed, throw a ConnectionException.
		if (enablingFailed)
		{
			if (Util.isLogEnabled())
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Failed to enable any clusters");
			throw new SmAgentApiConnectionException(c_bundle.getString("M_FAILED_ENABLING_ANY_CLUSTERS"));
		}
		// Active cluster so kick off the processClusters thread. The thread holds this connection
		// only weakly, so a connection dropped without close() can still be collected and finalized.
		final WeakReference<SmAgentApiConnection> connection = new WeakReference<SmAgentApiConnection>(this);
		m_connMgrThread = new Thread(() ->
		{
			if (Util.isLogEnabled())
				Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "init", "* Connection thread starting");
			runConnectionManager(connection);
			if (Util.isLogEnabled())
				Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "init", "* Connection thread terminating");
		});
		m_connMgrThread.start();
	}

	/**
	* Call close() when this object is being gc'd - regardless of whether processClusters thread has started or not.
	*/
	protected void finalize()
	{
		// Closing only sets the flag; the manager thread notices it after its current sleep, up to
		// SLEEP_DELAY seconds later.
		close();
	}

	/**
	* Public method to send requests to an active cluster managed by that cluster's own logic.
	*
	* @param requestPkt Packet containing request.
	* @param result Array to be used to return a status code.
	* @return Response packet, or null if the request could not be processed.
	*/
	public SmAgentPacket processRequest(SmAgentPacket requestPkt, int result[])
	{
		if ((result == null) || (result.length < 1))
		{
			if (Util.isLogEnabled())
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "processRequest", "Null result array passed - quitting");
			return null;
		}

		// result[0] is 0 on success; the cluster may set other codes, and -2 from a cluster is
		// kept when no further cluster is found, while other failures become -1.
		result[0] = SUCCESS;
		// Return if an attemto to make a call after the connection has been closed.
		while (!isClosed())
		{
			SmCluster cluster = findCluster();
			if (cluster == null)
			{
				if (result[0] != TIMEOUT)
					result[0] = FAILURE;
				if (Util.isLogEnabled())
					Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "processRequest", "No active cluster found to process connection request; returning " + result[0]);
				return null;
			}
			SmAgentPacket responsePkt = null;
			try
			{
				responsePkt = cluster.processRequest(requestPkt, result);
			}
			catch (Throwable t)
			{
				result[0] = FAILURE;
				if (Util.isLogEnabled())
				{
					Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "processRequest", "Chosen cluster aborted processRequest: " + t);
					t.printStackTrace();
				}
			}
			finally
			{
				// The success check sits in finally so that a thrown cluster error, already mapped
				// to -1, goes through the same failover path as a failing status.
				if (result[0] == SUCCESS)
				{
					if (Util.isLogEnabled())
						Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest", "Cluster processRequest returned successfully");
					return responsePkt;
				}
				// Request not successful-make the current cluster inactive.
				synchronized (m_connMgrLock)
				{
					// Only the thread that moves the cluster from 2 to 1 clears the current index,
					// and only if the index still points at that cluster, because another thread
					// may already have chosen a different one.
					if (cluster.setState(SmHandle.STATE_ACTIVE, SmHandle.STATE_INACTIVE))
					{
						if (Util.isLogEnabled())
							Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "processRequest", "Chosen cluster did not succeed, set cluster to inactive - result status = " + result[0]);
						// Current cluster may have been tagged as a result of other thread execution.
						if ((getCurrentClusterIndex() > -1) && (m_clusters.get(getCurrentClusterIndex()) == cluster))
							resetCurrentClusterIndex();
					}
					else
						if (Util.isLogEnabled())
							Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "processRequest", "Chosen cluster did not succeed, cluster not set to inactive - result status = " + result[0]);
				}
			}
		}	// end while
		result[0] = FAILURE;
		return null;
	}

	/**
	* Get active clusters to process requests and/or check on availability of inactive clusters.
	* Execute as long as connection is not closed or collected.
	*/
	protected static void runConnectionManager(WeakReference<SmAgentApiConnection> connection)
	{
		SmAgentApiConnection conn;
		// Process  clusters until connection is closed or collected.
		while (((conn = connection.get()) != null) && !conn.isClosed())
		{
			conn.processClusters();
			// not held across the sleep, so that a dropped connection can be collected
			conn = null;
			try
			{
				// Interrupts are ignored; the loop simply checks isClosed again, so interrupting
				// the thread does not stop it unless the connection is closed or collected.
				Thread.sleep(SLEEP_DELAY * 1000);
			}
			catch (InterruptedException t)
			{
			}
		}
	}

	/**
	* Find the current active cluster, or enable a disabled one if none is active, and update state.
	*
	* @return Object containing the cluster to use, or null if none is available.
	*/
	protected SmCluster findCluster()
	{
		SmCluster cluster = null;

		// Find a cluster to work with.
		int clusterIndex = getCurrentClusterIndex();
		if (Util.isLogEnabled())
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "findCluster", "Looking for cluster index = " + clusterIndex + ", clusters size = " + m_clusters.size());
		if (clusterIndex == -1)
		{
			// Need to find an active or enabling cluster in case some other thread has enabled one.
			synchronized (m_connMgrLock)
			{
				if (getCurrentClusterIndex() == -1)
				{
					for (int i = 0; i < m_clusters.size(); i++)
					{
						SmCluster clus = (SmCluster)m_clusters.get(i);
						if (Util.isLogEnabled())
							Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "findCluster", "Processing cluster " + i + " status " + clus.getStatus());
						// An active cluster (state 2) is preferred over enabling a disabled one
						// (state 3), so a cluster revived by the manager thread is reused before a
						// new one is enabled.
						if (clus.getState() == SmHandle.STATE_ACTIVE)
						{
							cluster = clus;
							setCurrentClusterIndex(i);
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "findCluster", "Found active cluster at index " + i);
							break;
						}
					}
					if (cluster == null)
					{
						if (Util.isLogEnabled())
							Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "findCluster", "No active clusters found, looking for disabled clusters...");
						for (int i = 0; i < m_clusters.size(); i++)
						{
							SmCluster clus = (SmCluster)m_clusters.get(i);
							if (clus.getState() == SmHandle.STATE_DISABLED)
							{
								boolean canEnable = false;
								try
								{
									// Any error from enable counts as a failure, and that cluster
									// is moved to inactive so the manager thread will try reviving
									// it later.
									canEnable = clus.enable();
								}
								catch (Throwable t)
								{
								}
								if (canEnable)
								{
									cluster = clus;
									cluster.setState(SmHandle.STATE_DISABLED, SmHandle.STATE_ACTIVE);
									setCurrentClusterIndex(i);
									if (Util.isLogEnabled())
										Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "findCluster", "Enabled cluster at index " + i);
									break;
								}
								clus.setState(SmHandle.STATE_DISABLED, SmHandle.STATE_INACTIVE);
								if (Util.isLogEnabled())
									Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "findCluster", "Failed to enable cluster at index " + i);
							}
						}
					}
				}
				clusterIndex = getCurrentClusterIndex();
			}	// end of synchronized block.
		}
		// Outside the lock the index may be stale; the range check keeps the get call from
		// failing, though the cluster returned might have just turned inactive, in which case
		// processRequest fails over again.
		if ((clusterIndex >= 0) && (clusterIndex < m_clusters.size()))
			cluster = (SmCluster)m_clusters.get(clusterIndex);
		if ((cluster == null) && (Util.isLogEnabled()))
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "findCluster", "No active clusters found.");
		return cluster;
	}

	/**
	* Process clusters, to determine if they should remain active or placed inactive if not available.
	* Inactive clusters are revived if no active cluster precedes them, otherwise they are disabled.
	* Disabled clusters are enabled only while no active cluster precedes them.
	*/
	protected void processClusters()
	{
		// States seen here: 1 inactive, 2 active, 3 disabled. Clusters before the first active one
		// are kept working or revived; inactive ones after it are disabled, and disabled ones
		// after it are left alone.
		SmCluster cluster;
		if (Util.isLogEnabled())
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processClusters", "[connThread] Started w/cluster size = " + m_clusters.size());
		// Process each cluster.
		boolean activeClusterFound = false;
		for (int i = 0; i < m_clusters.size(); i++)
		{
			cluster = (SmCluster)m_clusters.get(i);
			if (Util.isLogEnabled())
			{
				Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "processClusters", "[connThread] Processing cluster " + i + " status " + cluster.getStatus());
				cluster.logStats();
			}
			int clusterState;
			// The state is read once under the lock, but the switch then acts on that snapshot;
			// the transitions use setState(from, to), so a change made meanwhile by a request
			// thread makes the transition fail rather than overwrite it.
			synchronized (m_connMgrLock)
			{
				clusterState = cluster.getState();
			}
			switch (clusterState)
			{
				case SmHandle.STATE_INACTIVE:
					if (activeClusterFound)
					{
						if (Util.isLogEnabled())
							Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "processClusters", "[connThread] Disabling cluster index = " + i);
						synchronized (m_connMgrLock)
						{
							cluster.disable();
							cluster.setState(SmHandle.STATE_INACTIVE, SmHandle.STATE_DISABLED);
						}
					}
					else
					{
						try
						{
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "processClusters", "[connThread] Reviving cluster index " + i);
							if (cluster.revive())
							{
								if (Util.isLogEnabled())
									Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "processClusters", "[connThread] Success reviving cluster " + i);
								synchronized (m_connMgrLock)
								{
									// A revived cluster clears the current index so that
									// findCluster picks again from the start; an earlier cluster
									// that has come back then takes over from a later one.
									if (cluster.setState(SmHandle.STATE_INACTIVE, SmHandle.STATE_ACTIVE))
										resetCurrentClusterIndex();
								}
							}
							else
							{
								if (Util.isLogEnabled())
									Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "processClusters", "[connThread] Failed reviving cluster " + i);
							}
						} catch (SmAgentApiException e)
						{
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "processClusters", "[connThread] Exception reviving cluster " + i + ": " + e);
						}
					}
					break;

				case SmHandle.STATE_ACTIVE:
					try
					{
						if (Util.isLogEnabled())
							Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "processClusters", "[connThread] Reviving cluster " + i);
						if (cluster.revive())
						{
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "processClusters", "[connThread] Success reviving cluster " + i);
						}
						else
						{
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "processClusters", "[connThread] Failed reviving cluster " + i);
							// Active cluster could not be revived, so set it to inactive.
							synchronized (m_connMgrLock)
							{
								// The current index is reset if it points at this cluster, since
								// a failing request can no longer move it from 2 to 1 and reset it.
								if (cluster.setState(SmHandle.STATE_ACTIVE, SmHandle.STATE_INACTIVE) && (getCurrentClusterIndex() == i))
									resetCurrentClusterIndex();
							}
						}
					} catch (SmAgentApiException e)
					{
						if (Util.isLogEnabled())
							Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "processClusters", "[connThread] Exception reviving cluster " + i + ": " + e);
					}
					break;

				case SmHandle.STATE_DISABLED:
					// If the first active cluster has been found, do nothing with this cluster; else enable it.
					if (!activeClusterFound)
					{
						try
						{
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "processClusters", "[connThread] Enabling cluster index = " + i);
							synchronized (m_connMgrLock)
							{
								if (cluster.enable())
								{
									if (Util.isLogEnabled())
										Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processClusters", "[connThread] Enabling and setting active cluster index = " + i);
									cluster.setState(SmHandle.STATE_DISABLED, SmHandle.STATE_ACTIVE);
									// A disabled cluster that enables becomes current directly,
									// but activeClusterFound is still false for this pass because
									// only the snapshot state is checked below.
									setCurrentClusterIndex(i);
								}
								else
								{
									// Enabling of cluster failed - set to inactive.
									if (Util.isLogEnabled())
										Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processClusters", "[connThread] Failed enabling cluster index = " + i);
									cluster.setState(SmHandle.STATE_DISABLED, SmHandle.STATE_INACTIVE);
								}
							}
						}
						catch (SmAgentApiException e)
						{
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "processClusters", "[connThread] Exception enabling cluster " + i + ": " + e);
							synchronized (m_connMgrLock)
							{
								cluster.setState(SmHandle.STATE_DISABLED, SmHandle.STATE_INACTIVE);
							}
						}
					}
					break;
			}	// end switch

			// activeClusterFound depends on the state read at the start of this pass, not on any
			// change made during it.
			if (clusterState == SmHandle.STATE_ACTIVE)
				activeClusterFound = true;
		}	// end for
	}	// end - processClusters

	/**
	* See if a connection has been closed or may be closed.
	*
	* @return boolean True if connection is closed, false otherwise.
	*/
	public boolean isClosed()
	{
		synchronized (m_connMgrLock)
		{
			return m_isClosed;
		}
	}

	/**
	* Marks the connection as closed, which stops the connection manager thread.
	*/
	public void close()
	{
		synchronized (m_connMgrLock)
		{
			if (!m_isClosed)
			{
				if (Util.isLogEnabled())
					Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "close", "Closing");
				m_isClosed = true;
			}
		}
	}

	/**
	* Retrieve current cluster index.
	*
	* @return Current cluster index.
	*/
	private int getCurrentClusterIndex()
	{
		// This is read without the lock in findCluster's fast path; callers that need a consistent
		// view hold m_connMgrLock.
		return m_currentClusterIndex;
	}

	/**
	* Set current cluster index to use. Set new cluster index.
	*/
	private void setCurrentClusterIndex(int newClusterIndex)
	{
		if (Util.isLogEnabled())
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "setCurrentClusterIndex", "Started- index = " + newClusterIndex + ", current = " + m_currentClusterIndex + ", prevous = " + m_previousClusterIndex);
		if (Util.isLogEnabled())
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "setCurrentClusterIndex", "Setting prev index to " + m_currentClusterIndex + ", current to " + newClusterIndex);
		m_previousClusterIndex = m_currentClusterIndex;
		m_currentClusterIndex = newClusterIndex;
	}

	/**
	* Reset current cluster index so that a new cluster can be chosen for processing requests.
	*/
	private void resetCurrentClusterIndex()
	{
		if (Util.isLogEnabled())
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "resetCurrentClusterIndex", "Started");
		// This store is overwritten at once by setCurrentClusterIndex, which also copies the
		// current index into the previous one.
		m_previousClusterIndex = m_currentClusterIndex;
		setCurrentClusterIndex(-1);
	}

	/**
	* Get the timestamp for the SmInitDef used to create this connection.
	*
	* @return Timestamp of SmInitDef that is used for this connection.
	*/
	public long getTimestamp()
	{
		synchronized (m_connMgrLock)
		{
			return m_timestamp;
		}
	}

	/*
	* Set the timestamp for the SmInitDef  that this connection is based on.
	*
	* @param timestamp Timestamp of the SmInitDef that is used for this connection.
	*/
	public void setTimestamp(long timestamp)
	{
		synchronized (m_connMgrLock)
		{
			m_timestamp = timestamp;
		}
	}

	/**
	* Return attribute from config file or defaults as appropriate based on config file.
	*
	* @param attr Attribute whose value is needed.
	*/
	public String getAttribute(SmConfigAttribute attr)
	{
		String value = null;
		SmConfigFile config; 

		if (getSmInitDef() == null)
			return null;
		config = getSmInitDef().getSmConfigFile();
		if (config == null)
			return null;
		try
		{
			value = config.getAttribute(attr);
		}
		catch (Exception e)
		{
			value = null;
		}
		return value;
	}

	/**
	* Get the agent name for the specified resource.
	*
	* @param resource SmResourceContextDef object from which agent name has to be extracted.
	* @return Agent name.
	*/
	public String getAgentName(SmResourceContextDef resource)
	{
		String agentName = null;

		if (resource != null)
			agentName = resource.getAgent();
		if (agentName == null)
			agentName = "";
		return agentName;
	}

	/**
	* Return the SmInitDef specific to this connection.
	*/
	public SmInitDef getSmInitDef()
	{
		return m_initDef;
	}

	/**
	* Get host name from the config file, or from the SmInitDef if not set there.
	*/
	public String getHostName()
	{
		String hostName = getAttribute(SM_CONF_HOST_NAME);
		if (hostName == null)
			hostName = getSmInitDef().getHostName();
		return hostName;
	}

	/**
	* Convenience routine to get reference for HostConfig file.
	*/
	public SmConfigFile getHostConfigFile()
	{
		if (getSmInitDef() == null)
			return null;
		return getSmInitDef().getSmConfigFile();
	}

	/**
	* Smallest maximum buffer size among the clusters, capped at the TLI buffer maximum.
	*/
	public int getMaxBufferSize()
	{
		// The result is never larger than the TLI maximum; any smaller cluster maximum lowers it,
		// and null entries in the list are skipped.
		int max = -1;
		synchronized (m_connMgrLock)
		{
			max = SmAgentTliBuffer.getMaxBufferSize();
			for (int i = 0; i < m_clusters.size(); i++)
			{
				SmCluster cluster = (SmCluster)m_clusters.get(i);
				if (cluster == null)
					continue;
				int size = cluster.getMaxBufferSize();
				if (size < max)
					max = size;
			}
		}
		return max;
	}

	/**
	* Default TLI buffer size, reduced to the smallest cluster maximum buffer size.
	*/
	public int getBufferSize()
	{
		// Same rule as getMaxBufferSize, but starting from the default size; for example a default
		// of 8192 with cluster maximums 16384 and 4096 gives 4096.
		int defSize = -1;
		synchronized (m_connMgrLock)
		{
			defSize = SmAgentTliBuffer.getDefaultBufferSize();
			for (int i = 0; i < m_clusters.size(); i++)
			{
				SmCluster cluster = (SmCluster)m_clusters.get(i);
				if (cluster == null)
					continue;
				int size = cluster.getMaxBufferSize();
				if (size < defSize)
					defSize = size;
			}
		}
		return defSize;
	}
}
