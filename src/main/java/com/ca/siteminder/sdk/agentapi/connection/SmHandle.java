package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentPacket;

import java.io.OutputStream;

/**
 * Class defining the interface that clients of SmServer and SmCluster must
 * expect.
 */
abstract class SmHandle {
	// State values for a server or cluster
	static final int
	STATE_INIT = 0, 
	STATE_INACTIVE = 1,
	STATE_ACTIVE = 2,
	STATE_DISABLED = 3,
	STATE_INTERMEDIATE = 4,
	STATE_FAILED = 5;
	
	/**
	 * Indexed by state value, so the order must match the STATE_ constants 0 to 5.
	 */
	private static final String[] c_status = { 
		"INIT", 
		"INACTIVE",
		"ACTIVE",
		"DISABLED",
		"INTER",
		"FAILED"
	};
	
	/**
	 * m_counter may be null, and setState skips the reset in that case.
	 */
	private int m_state = STATE_INIT;  // Default value
	// Request time queue (used if a clustered server)
	protected SmRequestCounter m_counter = null;

	/**
	 * Processes the request packet
	 * 
	 * @param requestPkt The request packet
	 * @param status Error/status values
	 * 
	 * @return	The result packet, if any; otherwise, null
	 */
	abstract SmAgentPacket processRequest(SmAgentPacket requestPkt, int[] status) 
	throws SmAgentApiConnectionException, SmCryptoProviderException,
		SmConfigException;
	
	/**
	 * Enables the class and prepares it to process requests.
	 * 
	 * @throws SmAgentApiConnectionException if enabling the handler fails
	 */
	abstract boolean enable() throws SmAgentApiConnectionException, SmCryptoProviderException,
		SmConfigException; 
	
	/**
	 * Disables the class, releasing all resources.  After disabling,
	 * the class should be considered unusable until enable() is called
	 * again.
	 */
	abstract void disable() throws SmAgentApiConnectionException;
	
	/** 
	 * Gets a string corresponding to the status of this server.
	 * 
	 * @return	String describing state
	 */
	String getStatus() {
		return c_status[m_state];
	}
	
	/**
	 * Returns the state of this server
	 */
	int getState() {
		return m_state;
	}
	
	/**
	 * Used to set the state of this server 
	 * 
	 * Assumes exclusive access with respect to this server
	 * 
	 * @param state The state to set to
	 */
	private void setState(int state) {
		// Setting the same state again is a no-op. The counter is reset only on a real change to a
		// state other than ACTIVE.
		if (m_state != state) {
			m_state = state;
		
			// If this is no longer an active server, reset the counter-- its stats
			// are irrelevant at this point
			if ((m_state != SmHandle.STATE_ACTIVE) && (m_counter != null))
				m_counter.reset();
		}
	}

	/**
	 * Sets the state of this server, but only if the state is
	 * exactly what is expected.  Otherwise, no change is made to the server's 
	 * state.
	 * 
	 * @param checkState 	The expected state to check for
     * @param setState		The state to set to 
     * 
     * @return				True if the state was set, 
     * 						False if no change was made 
	 */
	boolean setState(int checkState, int setState) {
		// Compare-and-set with no locking of its own. SmCluster calls it while holding its cluster
		// lock so the check and the set act as one step.
		if (m_state != checkState)
			return false;
		
		setState(setState);
		return true;
	}
	
	abstract int getMaxBufferSize() throws SmAgentApiConnectionException;
	
	SmRequestCounter getRequestCounter() {
		return m_counter;
	}
	
	abstract void logStats(OutputStream os);
	
	void logStats() {
		logStats(System.out);
	}
}
