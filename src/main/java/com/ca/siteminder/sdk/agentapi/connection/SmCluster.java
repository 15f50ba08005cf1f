package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentPacket;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliBuffer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Provides clustering functionality, to distribute the load of requests 
 * among multiple servers.
 */
class SmCluster extends SmHandle implements SmAgentApiConstants {
	private static final String CLASS_NAME = "SmCluster";
	private static final String MESSAGES_CLASSNAME = 
		SmConnectionMessages.getName();
	private static ResourceBundle c_bundle = 
		ResourceBundle.getBundle(MESSAGES_CLASSNAME);
	// Sequence number of cluster
	private static int c_totalClusters = 0;

	
	/**
	 * Slots are filled in order up to m_curServers. Loops in this class walk m_servers.length, so
	 * every slot is expected to hold a server.
	 */
	private SmServer[] 		m_servers = null;
	private int				m_curServers = 0,
					m_maxServers = 0,
					m_failoverThresholdPercent = 0,
 					m_failoverThresholdCount = 0,
					m_clusterId = 0,
					m_timeoutSum = 0;
	/**
	 * Pairs per server slot: [2*i] is remaining goodness (100 after recalibration) and [2*i+1] is
	 * the step taken off on each pick. All zeros means no server can be picked until
	 * recalibration.
	 */
	private double[]		m_distributionTable = null;
	
	/**
	 * Guards server state changes, the server table and the distribution table.
	 */
	private Object	m_clusterLock = new Object();
	
	/**
	 * Default constructor.
	 */
	SmCluster() {
		// Initialize some stuff
		m_clusterId = c_totalClusters++;
		if (Util.isLogEnabled()) 
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "SmCluster", 
				"Creating cluster index = " + m_clusterId);

		try {
			m_counter = new SmRequestCounter(20000L, true);
		} catch (SmAgentApiConnectionException e) { /* This should never happen */ }
	}

	/**
	 * Initializes the cluster with the specified number of servers, and a 
	 * failover threshold.
	 * 
	 * @param maxServers			Max number of servers in the cluster
	 * @param failoverThresholdPercent	Failover threshold, as a percent 
	 * of the number of servers
	 * 
	 * @throws SmAgentApiConnectionException if the arguments are invalid.
	 */
	void init(int maxServers, int failoverThresholdPercent) 
	throws SmAgentApiConnectionException {
		if (Util.isLogEnabled()) 
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init",
				"Started init");
		
		// A non-null table marks the cluster as initialized, so init may run only once.
		if (m_servers != null) {
			if (Util.isLogEnabled())
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, 
					"init", "Re-initializing on an already-intialized cluster");
			throw new SmAgentApiConnectionException(
				c_bundle.getString("M_CLUSTER_ALREADY_INITIALIZED"));
		}
		// The percent must be within 0..100, and at least one server slot is required.
		if (failoverThresholdPercent < 0 || failoverThresholdPercent > 100 ||
				maxServers <= 0) {
			if (Util.isLogEnabled())
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", 
					"Invalid failoverThresholdPercent");
			throw new SmAgentApiConnectionException(
				c_bundle.getString("M_INVALID_CONFIG_INFO"));
		}
			
		// Create the server table
		m_servers = new SmServer[maxServers];
		Arrays.fill(m_servers, null);
		m_maxServers = maxServers;
					
		// Set other member variables
		m_failoverThresholdPercent = failoverThresholdPercent;
		
		// Initialize the distribution table
		m_distributionTable = new double[2 * m_maxServers];
		resetDistribution();
		
		if (Util.isLogEnabled()) 
			Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "init", 
				"Changing cluster state from init to disabled for id = " + 
				m_clusterId);
	}
	
	/**
	 * Add a new server to the cluster.  The cluster must have excess
	 * capacity for this.
	 * 
	 * @param serverAddr		Address of the server
	 * @param initArgs		InitDef instance corresponding to the server
	 * @param version		TLI version the server's connections speak
	 * 
	 * @throws SmAgentApiConnectionException if the server could not be added.
	 */
	void addServer(SocketAddress serverAddr, SmInitDef initArgs, 
		int version) 
	throws SmAgentApiConnectionException {
		SmServer server;
	
		synchronized (m_clusterLock) {
			if (m_servers == null) {
				if (Util.isLogEnabled())
					Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, 
						"addServer", "Adding servers to an unintialized cluster!");
				throw new SmAgentApiConnectionException(
					c_bundle.getString("M_CLUSTER_NOT_INITIALIZED"));
			}
			
			// Check for whether there's room for another server
			if (m_curServers >= m_maxServers) {
				if (Util.isLogEnabled())
					Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, 
						"addServer", "Invalid servers - #servers = " + m_curServers +
						", maxServers = " + m_maxServers);
				throw new SmAgentApiConnectionException(
					c_bundle.getString("M_INVALID_CONFIG_INFO"));
			}
	
			// Create the server
			server = new SmServer();
			try {
				server.init(serverAddr, initArgs, version);
			} 
			catch (SmAgentApiConnectionException e) {
				if (Util.isLogEnabled()) {
					Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME,
						"addServer", "Failed to add server " + 
						serverAddr.toString() + " to cluster " + m_clusterId);
					e.printStackTrace();
				}				
				// A server that fails init is marked FAILED and never stored, so its slot stays
				// free.
				server.setState(STATE_INIT, STATE_FAILED);
				throw e;
			}
			catch (Throwable e) {
				if (Util.isLogEnabled()) {
					Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME,
						"addServer", "Failed to add server " + 
						serverAddr.toString() + " to cluster " + m_clusterId);
					e.printStackTrace();
				}				
				server.setState(STATE_INIT, STATE_FAILED);
				throw new SmAgentApiConnectionException(
					c_bundle.getString("M_INVALID_CONFIG_INFO"), e);
			}

			// Log if needed
			if (Util.isLogEnabled()) 
				Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "addServer", 
					"Added a new server, hostname = " + serverAddr +
					", to cluster id = " + m_clusterId);	
			
			// Add the server to the table
			server.setState(STATE_INIT, STATE_DISABLED);
			// Reached only after a successful init. The running timeout sum sets the
			// processRequest deadline.
			m_servers[m_curServers++] = server;
			m_timeoutSum += server.getTimeout();
		}
	}
	
    /**
     * Process request by choosing the server determined by the distribution 
     * table, and delegating the request to that server.
     * 
     * This is the main client-facing method of the SmCluster class.
     * 
     * @param requestPkt	The request packet
     * @param status		the status to be modified
     * 
     * @throws SmAgentApiConnectionException, SmCryptoProviderException or
     * SmConfigException if anything goes wrong.
     */ 
	SmAgentPacket processRequest(SmAgentPacket requestPkt, int[] status) 
	throws SmAgentApiConnectionException, SmCryptoProviderException, 
		SmConfigException {
		SmServer	server;
		int[]		subStatus = new int[1]; // For talking to server
		int			activeCount;
		// Taken before the loop, so the recorded response time and the loop deadline both include
		// every retry.
		long		socktimeout_start = System.currentTimeMillis();
		
		// -1 is the default failure. Only -2 from the last server attempt is passed on to the
		// caller as a timeout.
		subStatus[0] = FAILURE;
		
		while(true) {
			// Find the optimal server
			synchronized (m_clusterLock) {
				// getServer changes the distribution table, so it must run under the cluster lock.
				if ((server = getServer()) == null) { 
					// No good servers found at all
					if (subStatus[0] == TIMEOUT)
						status[0] = TIMEOUT;
					else
						status[0] = FAILURE;
					if (Util.isLogEnabled())
						Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, 
							"processRequest", "No active servers found for " +
							"cluster id = " + m_clusterId + ", setting " +
							"status = " + status[0]);
					return null;
				}
			}
			
			// Call the server to process the request
			SmAgentPacket	responsePkt = server.processRequest(requestPkt, subStatus);
			if (Util.isLogEnabled())
				Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
					"processRequest", "Server " + server.m_serverAddress + 
					" returned " + subStatus[0]);
			
			//
			// State transition sequence as follows:
			// 1. If the server returned successfully (subStatus[0] == SUCCESS), 
			//	  1.1. Change server from STATE_INACTIVE (1) to STATE_ACTIVE (2)
			//    1.2. Return the response
			// 2. If there was an error, change the server from 
			//    STATE_ACTIVE to STATE_INTERMEDIATE (4)
			// 3. If the change in step 2 succeeded, attempt to recover the 
			//    server: if connections remain, move it to INACTIVE; otherwise
			//    try to create a connection, and if this succeeded, move 
			//    the server from the INTERMEDIATE state back to ACTIVE.
			
			synchronized (m_clusterLock) {
				// This will independently check to see if a server can return to the ACTIVE state
				if (subStatus[0] == SUCCESS) {
					if (Util.isLogEnabled())
						Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME,
							"processRequest", "Server process request returned successfully");
					// Moves the server to ACTIVE only if it was INACTIVE; an already ACTIVE server
					// is left as is.
					server.setState(STATE_INACTIVE, STATE_ACTIVE);
					
					// Add completion time and response time to counter
					long stop = System.currentTimeMillis();
					server.getRequestCounter().addRequestTimeSample(
						stop, stop - socktimeout_start);
					
					status[0] = SUCCESS;
					return responsePkt;
				}
				
				// Example:
				// Thread A's request times out, and its server is put into
				// the INTERMEDIATE state.  If thread B then needs to service
				// a request between the time that A is put in the INTERMEDIATE
				// state and its recovery fails, thread B should fail.  If thread B
				// processes the request successfully and if the server then 
				// recovers, it will become ACTIVE again.
				
				if (!server.setState(STATE_ACTIVE, STATE_INTERMEDIATE)) {
					if (Util.isLogEnabled())
						Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest",
							"Server " + server.m_serverAddress + " wasn't active, trying another");
					// Another thread already moved this server out of ACTIVE and owns its
					// recovery, so this thread just picks again.
					continue;
					// Continue, and try again with another server
				}
				else if (Util.isLogEnabled()) {
					Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest",
						"Changing active server " + server.m_serverAddress + 
						" to intermediate");
				}
			}
				
			//
			// From here down assumes that the current server's state is STATE_INTERMEDIATE 
			//
			if (subStatus[0] == TIMEOUT) {
				if (Util.isLogEnabled())
					Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest",
						"Got timeout from server " + server.m_serverAddress);
				// If this was a timeout, then all connections to that server are
				// unusable, and so should be deleted.
				synchronized (m_clusterLock) {
					// If this is the only connection to this server, we don't need to 
					// spend a whole lot of time trying to find an alternate connection to that server.
					// (Of course, if there are other servers, we should, because one of those 
					// other servers might work)
					boolean lastConnection = false;
					// True only for a cluster of one server holding one connection.
					if (m_servers.length == 1 && server.getConnectionCount() == 1)
						lastConnection = true;
					
					// Also, if *all* servers are timed out, then it doesn't make sense
					// to continue if all of them become "intermediate", becuase at least
					// one of them should have changed back to "inactive" or "active" to
					// make that particular point of view useful.
					
					for (int i = 0; i < m_servers.length; i++) {
						// DISABLED, FAILED and INIT servers are skipped.
						int currentState = m_servers[i].getState();
						if (	(currentState == STATE_ACTIVE) ||
								(currentState == STATE_INACTIVE) || 
								(currentState == STATE_INTERMEDIATE)) {
							// If this is not the current connection, someone
							// else may be using it, which would make the 
							// other thread's next retry less likely to succeed.
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, 
									"processRequest", "Deleting idle connections for "
									+ "server " + server.m_serverAddress);
							m_servers[i].deleteIdleConnections(lastConnection);
						}
					}
				}
			}

			// Recover this server


			// Recover based on whether any connections remain
			if (server.getConnectionCount() > 0) {
				synchronized (m_clusterLock) {
					// Returns false without change if another thread has already moved the server
					// out of INTERMEDIATE.
					if (server.setState(STATE_INTERMEDIATE, STATE_INACTIVE)) {
						if (Util.isLogEnabled()) 
							Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest",
								"Connections left, changing from interm. to inactive for " + 
								"server " + server.m_serverAddress);
					}
				}
			}
			else { // Nonpersistent, create a connection
				// The connection is created without the cluster lock held, and its result is
				// applied under the lock afterwards.
				if (Util.isLogEnabled())
					Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest",
						"No connections left, creating 1 for server " + 
						server.m_serverAddress);
				// Recreate 1 connection (or try to, anyway)
				boolean created = server.createConnections(1);
				synchronized (m_clusterLock) {
					if (created) {
						if (server.setState(STATE_INTERMEDIATE, STATE_ACTIVE)) {
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest",
									"Creating connection succeeded, changing intermed. to success for server " + 
									server.m_serverAddress);
						}
					}
					else {
						if (server.setState(STATE_INTERMEDIATE, STATE_INACTIVE)) {
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest",
									"Creating connection failed, changing intermed. to inactive for server " + 
									server.m_serverAddress);
						}
					}
				}
			}
			
			// Check whether an adequate number of servers are valid still, if not
			// return a failed result to the caller
			synchronized (m_clusterLock) {
				activeCount = 0;	
				for (int i = 0; i < m_servers.length; i++) {
					if (m_servers[i].getState() == STATE_ACTIVE)
						activeCount++; 
				}
				if (Util.isLogEnabled()) 
					Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest",
						"Found active server count = " + activeCount + 
						", for cluster " + m_clusterId);

				// Too few ACTIVE servers remain, so retrying is pointless. A timeout on the last
				// attempt is reported as -2, anything else as -1.
				if (activeCount < m_failoverThresholdCount) {
					server.setState(STATE_ACTIVE, STATE_INACTIVE);
					if (subStatus[0] == TIMEOUT)
						status[0] = TIMEOUT;
					else
						status[0] = FAILURE;
					if (Util.isLogEnabled())
						Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest",
							"Active count < failoverthreshhold, setting status = " + status[0]);
					return null;			
				}
			}
			
			// Aggressive timeout to prevent infinite loop
			if (System.currentTimeMillis() - socktimeout_start > 
				2000 * m_timeoutSum) {

				if (Util.isLogEnabled())
					Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, 
						"processRequest", "Aborting / timeout to prevent looping forever");

				// The loop is abandoned once elapsed time exceeds 2000 ms per unit of summed
				// server timeouts. Example: timeouts summing to 15 allow 30000 ms. The result is
				// reported as a timeout.
				status[0] = TIMEOUT;
				return null;
			}
		}
	}
	

	
	/**
	 * Gets the optimal server from the current distribution table.
	 * 
	 * @return SmServer with highest priority, or null if no good servers are
	 * found.
	 */
	SmServer getServer() { 
		int		maxIndex = 0;
		
		// If a server with remaining goodness is no longer active, or no
		// server has goodness left, the distribution table has to be
		// recomputed.  Therefore, we loop twice to find the best server.
		
		for (int count = 0; count < 2; count++) {
			
			for (int i = 0; i < m_servers.length; i++) {
				// A server that still has goodness but is no longer ACTIVE makes the table stale.
				// It is rebuilt, count = 2 ends the outer loop after this pass, and i = -1
				// restarts the scan at 0 after i++.
				if ((m_distributionTable[2*i] > 0) &&
					    (m_servers[i].getState() != STATE_ACTIVE)) {
					// Recalculate the distribution table
					recalibrateDistribution();
					count = 2;
					i = -1;
				}
				else if (m_distributionTable[2*i] > m_distributionTable[2*maxIndex])
					maxIndex = i;
			}
	
			// Every entry is spent, so goodness is refilled from current response times before the
			// second pass.
			if (m_distributionTable[2*maxIndex] <= 0) // No good servers found
				recalibrateDistribution();
		}
	
		if (m_distributionTable[2 * maxIndex] <= 0) { // No good servers found
			if (Util.isLogEnabled())
				Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "getServer",
					"No good servers found for cluster id " + m_clusterId);
			return null;
		}

		// Log the chosen server
		if (Util.isLogEnabled()) Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, 
			"getServer", "Using server " + m_servers[maxIndex].m_serverAddress +
			": goodness " + m_distributionTable[2 * maxIndex] +
			", step " + m_distributionTable[2 * maxIndex+ 1]);

		// Temporarily adjust the priority of the chosen server, then return it.
		m_distributionTable[2 * maxIndex] -= m_distributionTable[2*maxIndex + 1];
		return m_servers[maxIndex];
	}

	/**
	 * Function for recalculating the distribution table.
	 * 
	 * Assumes exclusive access with respect to the cluster.
	 */
	void recalibrateDistribution() {
		if (Util.isLogEnabled())
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "recalibrateDistribution",
				"Recalibrating for cluster id " + m_clusterId);

		resetDistribution();

		int activeCount = 0;
		double totalStep = 0;
		double goodness;
		for (int i = 0; i < m_servers.length; i++) {
			if (m_servers[i].getState() == STATE_ACTIVE) {
				// Goodness is inversely related to average response time, and the +1 keeps a zero
				// average from dividing by zero. Example: averages of 9 ms and 99 ms give goodness
				// 100 and 10.
				goodness = 1000.0 / (m_servers[i].getRequestCounter().getAverageResponseTime() + 1.0);
				m_distributionTable[2*i] = 100;   // Current goodness
				m_distributionTable[2*i+1] = goodness; // Step size for optimization
				totalStep += goodness;	  
			}
		}

		// Okay-- now all the active servers have been assigned a goodness factor, invert it
		// to get an appropriate step factor
		if (totalStep > 0) {
			// Each step becomes totalStep / goodness, so faster servers lose less goodness per
			// pick. With goodness 100 and 10 the total is 110, giving steps 1.1 and 11. Starting
			// from 100, that is about 91 picks against 10 before either is spent.
			for (int i = 0; i < m_servers.length; i++) {
				if (m_servers[i].getState() == STATE_ACTIVE)
					m_distributionTable[2*i + 1] = totalStep / m_distributionTable[2*i+1];
			}
		}
	}
	
	/**
	 * Fills the current distribution table with zeroes.
	 */
	void resetDistribution() {
		Arrays.fill(m_distributionTable, 0.0);
	}
	
	/**
	 * Enables all servers, and activates if over a certain 
	 * threshold percentage are enabled correctly.
	 * 
	 */
	boolean enable() throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException {
		int activeCount = 0;

		if (Util.isLogEnabled()) 
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "enable", 
				"Attempting to enable cluster id = " + m_clusterId);
		
		synchronized (m_clusterLock) {
		// Number of ACTIVE servers the cluster needs, rounded up and never below 1. Example: 50%
		// of 3 servers gives ceil(1.5) = 2, and 0% gives 1. It stays 0 until enable() runs, so the
		// threshold check in processRequest cannot fail before then.
		m_failoverThresholdCount = 
			(int) Math.max(
				1,
				Math.ceil(((double) m_failoverThresholdPercent * m_servers.length)/100));

		for (int i = 0; i < m_servers.length; i++) {
			if (Util.isLogEnabled()) 
				Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "enable", 
					"Attempting to enable server index = " + i);
			// server.enable() runs with the cluster lock held.
			if ((m_servers[i].enable())) {
				if (Util.isLogEnabled()) 
					Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "enable", 
						"Success enabling server index = " + i);
				m_servers[i].setState(STATE_DISABLED, STATE_ACTIVE);
				activeCount++;
			}
			else {
				if (Util.isLogEnabled()) 
					Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "enable", 
						"Failed enabling server index = " + i);
				m_servers[i].setState(STATE_DISABLED, STATE_INACTIVE);
			}
		}
		}

		// Are there enough active servers?
		if (activeCount < m_failoverThresholdCount) {
			if (Util.isLogEnabled()) 
				Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "enable", 
					"Failed to activate cluster id = " + m_clusterId);
			return false;
		}
		
		if (Util.isLogEnabled()) 
			Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "enable", 
				"Activating cluster id = " + m_clusterId);
		
		return true;
	}

	/**
	 * Disables all servers in the cluster and sets their state to
	 * STATE_DISABLED.
	 * 
	 */
	void disable() {
		if (Util.isLogEnabled()) 
			Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "disable", 
				"Disabling all servers for cluster id = " + m_clusterId);

		synchronized (m_clusterLock) {
			for (int i = 0; i < m_servers.length; i++) {
				m_servers[i].disable();
				// Using the current state as the expected one makes this set always succeed,
				// forcing DISABLED from any state.
				m_servers[i].setState(m_servers[i].getState(), STATE_DISABLED);
			}
		}
	}

	/**
	 * Tries to revive any dead servers/connections in the cluster.
	 * 
	 * @return true if enough servers are active afterwards.
	 */
	boolean revive() throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException {
		int activeCount = 0;
		if (Util.isLogEnabled())
			Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "revive",
				"Reviving cluster id = " + m_clusterId);
		
		for (int i = 0; i < m_servers.length; i++) {
			// Check status
			SmServer server = null;
			int curState;

			synchronized (m_clusterLock) {
				curState = m_servers[i].getState();

				if (curState == STATE_ACTIVE)
					activeCount++;

				// Change state to "intermediate", so other threads ignore this server
				else if (curState == STATE_INACTIVE) {
					// Claiming the server as INTERMEDIATE hides it from getServer, which picks
					// only ACTIVE servers, and the compare-and-set stops a second reviver from
					// claiming it too.
					if (m_servers[i].setState(STATE_INACTIVE, STATE_INTERMEDIATE))
						server = m_servers[i];
				}
			}

			// Try to revive servers that have dropped off.
			// We determine what servers need to be revived while
			// holding the cluster lock but actually revive them
			// only when not holding the cluster lock, so that the
			// cluster lock is never held while waiting for a
			// server's own locks.
			if (server != null) {
				if (server.getConnectionCount() > 0) {
					// No need to acquire the server lock; 
					int result = server.retryTimedoutConnections();


					synchronized (m_clusterLock) {
						// -1 drops every connection and 0 makes the server ACTIVE; any other value
						// means nothing was retried, and the server goes back to INACTIVE.
						switch (result) {
						case FAILURE:
						   if (Util.isLogEnabled())
							   Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "revive",
								   "Failed to revive timed-out connections, killing all "
								   + "connections to server " + m_servers[i]);
						   server.releaseAllConnections();
						   server.setState(STATE_INTERMEDIATE, STATE_INACTIVE);
						   break;
						case SUCCESS:
						   if (Util.isLogEnabled())
							   Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "revive",
								   "Revived timed-out connections to server + " + m_servers[i] +
								   " succesfully");
						   if (server.setState(STATE_INTERMEDIATE, STATE_ACTIVE))
							   activeCount++;
						   break;
						default:
						   if (Util.isLogEnabled())
							   Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "revive",
								   "No connections found to retry for server " + m_servers[i] +
								   " state " + m_servers[i].getState());
						   server.setState(STATE_INTERMEDIATE, STATE_INACTIVE);
						   break;
						}
					}
				}
				else { 
					// The server has no connections at all, so try to
					// make the initial connection now
					boolean created = server.createConnections(1);
					synchronized (m_clusterLock) {
						if (created) {
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "revive",
									"Created initial connection to server " + m_servers[i]);
							if (server.setState(STATE_INTERMEDIATE, STATE_ACTIVE))
								activeCount++;
						}
						else {
							if (Util.isLogEnabled())
								Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "revive",
									"Failed to create initial connection to server " + m_servers[i]);
							server.setState(STATE_INTERMEDIATE, STATE_INACTIVE);
						}
					}
				}
			} // server != null
		} // for each server
		
		// Only servers that were ACTIVE or were revived to ACTIVE in this pass are counted.
		if (activeCount < m_failoverThresholdCount) {
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the maximum buffer size for the hosts in the cluster.
	 */
	int getMaxBufferSize() {
		int m = SmAgentTliBuffer.getMaxBufferSize();
		boolean foundActiveServer = false;

		// Return the smallest acceptable buffer size among valid servers
		synchronized (m_clusterLock) {
			int thisServerBufSize;

			for (int i = 0; i < m_servers.length; i++) {
				if ((m_servers[i].getState() != STATE_DISABLED) &&
					(m_servers[i].getState() != STATE_FAILED)) {
					// The smallest size among usable servers wins, but sizes below the default
					// buffer size are ignored. If no server qualifies, the default is returned.
					if ((thisServerBufSize = m_servers[i].getMaxBufferSize())
						< m) {
						if (thisServerBufSize >= SmAgentTliBuffer.getDefaultBufferSize()) {
							foundActiveServer = true;
							m = thisServerBufSize;
						}
					}
					else if (!foundActiveServer)
						foundActiveServer = true;
				}
			}
		}

		if (!foundActiveServer)
			m = SmAgentTliBuffer.getDefaultBufferSize();

		return m;
	}

	/**
	 * Logs statistics to the specified stream.
	 * 
	 */
	void logStats(OutputStream log) {
		PrintStream stream=null;
		
		// An existing PrintStream is reused, and the wrapper is never closed, so the caller's
		// stream stays open.
		if (log instanceof PrintStream)
			stream = (PrintStream)log;
		else
			stream = new PrintStream(log);
		
		int activeCount = 0;
		for (int i = 0; i < m_servers.length; i++) {
			if (m_servers[i].getState() == STATE_ACTIVE)
				activeCount++; 
		}
		
		stream.println("    Cluster [" + m_clusterId + "]:");
		stream.println("        state is " + getStatus());
		stream.println("        active servers/threshold are " +
				activeCount + "/" + m_failoverThresholdCount);
		stream.println("        average response time is " +
				m_counter.getAverageResponseTime() + " (msec)");
		stream.println("        throughput is " + 
				m_counter.getCurrentThroughput() + " (req/sec)");
		stream.println("        max throughput is " +
				m_counter.getMaxThroughput() + " (req/sec)");
		stream.println("        min throughput is " +
				m_counter.getMinThroughput() + " (req/sec)");
		stream.println("        avg throughput is " + 
				m_counter.getAverageThroughput() + " (req/sec)");
		stream.println("        Servers:");
		
		
		// Each server writes to the original stream, not to the wrapper.
		for (int i = 0; i < m_servers.length; i++)
			m_servers[i].logStats(log);
	}
}
