/*
 * Manages one Policy Server and a fixed-size array of connections to it that request threads
 * share. init checks the settings and allocates the connection slots, enable opens the default
 * number of connections, and processRequest borrows a connection through getConnection, writes a
 * packet, reads the reply, then returns the connection with freeConnection or drops it with
 * releaseConnection. Connection states, the waiter queue, the open-connection count and the
 * negotiated buffer size are all changed under one private lock. A thread that finds no free
 * connection queues a waiter, tries to open more connections, and waits up to the timeout for
 * freeConnection to hand one over in first-come order. init must run before the pool methods,
 * since they all scan the array it builds.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentPacket;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliBuffer;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A remote Policy Server together with its pool of connections.
 * Connection states: 0 = down, 1 = free, 2 = busy, 3 = timed out.
 */
class SmServer extends SmHandle implements SmAgentApiConstants
{
    private static final String CLASS_NAME = "SmServer";

    
    private static final String MESSAGES_CLASSNAME = SmConnectionMessages.getName();
    /**
     * Supplies the localized texts for the exceptions thrown here, looked up by message key.
     */
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
    
    // Seconds after which a free connection is considered idle.
    protected static final int CLIENT_IDLE_TIMEOUT = 30 ;
    //num seconds a timedout connection can stay
    protected static final int MAX_TIME_IN_TIMEDOUT_STATE = 60 ;
     
    /**
     * Largest packet size agreed with the server; it starts at the default TLI buffer size and
     * setMaxBufferSize only ever raises it.
     */
    protected int m_maxBufferSize;
    protected SocketAddress m_serverAddress;
    protected SmConfigFile m_smConfigFile;
    /**
     * Kept so that a shared secret read from the config file or returned by a handshake can be
     * written back into it.
     */
    protected SmInitDef m_initDef;
    protected String m_hostName;
    protected String m_sharedSecret;
    protected int m_maxConnections;
    protected int m_defaultConnections;
    protected int m_connectionIncrement;
    /**
     * Request timeout in milliseconds, converted from the seconds given by the init definition.
     */
    protected long m_timeout;
    protected int m_version;
    /**
     * One slot per allowed connection, all filled by init; a slot's state decides whether it may
     * be opened, borrowed or retried.
     */
    protected SmServerConnection [] m_connections;
    /**
     * Waiters queued by getConnection when no connection is free; freeConnection serves them from
     * the front, so the oldest waiter gets a connection first.
     */
    protected Vector m_waiterQueue;
    /**
     * Counts slots that have been opened and not yet released; it rises in createConnection and
     * falls in releaseConnection, both under m_serverLock.
     */
    protected int m_connectionCount;

    /**
     * Guards the slot states, the waiter queue, m_connectionCount and m_maxBufferSize; the waits
     * and the network connect and handshake happen outside it.
     */
    private Object m_serverLock;

    SmServer ()
    {
        m_maxBufferSize = SmAgentTliBuffer.getDefaultBufferSize();
        m_connections = null;
        m_waiterQueue = new Vector();
        m_serverLock = new Object();
        // The request counter is inherited; if its constructor throws, the exception is dropped
        // and the counter is not assigned, which is why freeConnection checks it for null.
        try
        {
            m_counter = new SmRequestCounter(20000L, true); 
        }
        catch (SmAgentApiConnectionException e)
        {
        }
    }

    String getSharedSecret ()
    {
        return m_sharedSecret;
    }

    void setSharedSecret (String sharedSecret)
    {
        m_sharedSecret = sharedSecret;
    }

    /**@param serverAddress[IP:port]
     * @param initDef
     * @param version
     * @throws SmAgentApiConnectionException
     * @throws SmCryptoProviderException
     * @throws SmConfigException
     */
    synchronized void init (SocketAddress serverAddress, SmInitDef initDef, int version)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        // Rejected before any field is set, so a null definition leaves the server as it was.
        if (initDef == null)
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Null initDef ");
            }
            throw new SmAgentApiConnectionException (c_bundle.getString("M_INVALID_CONFIG_INFO"));
        }
        m_initDef = initDef;
        m_serverAddress = serverAddress;
        m_version = version;
        m_smConfigFile = initDef.getSmConfigFile();
        // A config file takes precedence: its shared secret replaces the one in the init
        // definition, and the definition is updated so that both agree.
        if (m_smConfigFile != null)
        {
            m_sharedSecret = m_smConfigFile.getAttribute (SM_CONF_SHARED_SECRET);
            m_initDef.setSharedSecret (m_sharedSecret);
        }
        else
        {
            // Without a config file the shared secret comes from the init definition.
            m_sharedSecret = m_initDef.getSharedSecret();
        }
        m_hostName = m_initDef.getHostName();
        m_maxConnections = m_initDef.getMaxConnections();
        m_defaultConnections = m_initDef.getDefaultConnections();
        m_connectionIncrement = initDef.getConnectionIncrement();
        // The definition gives seconds and the rest of the class uses milliseconds, e.g. 15
        // becomes 15000; getTimeout converts back.
        m_timeout = initDef.getTimeout() * 1000;
        // These checks run after the fields are assigned, so a failed init leaves the new values
        // in place but does not build the connection array.
        if ((m_hostName == null) || (m_hostName.length() == 0))
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Null or empty hostName");
            }
            throw new SmAgentApiConnectionException (c_bundle.getString("M_INVALID_HOST_NAME"));
        }
        if ((m_sharedSecret == null) || (m_sharedSecret.length() == 0))
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Null or empty shared secret");
            }
            throw new SmAgentApiConnectionException (c_bundle.getString("M_INVALID_SHARED_SECRET"));
        }
        if (m_maxConnections <= 0)
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Max connection <= 0");
            }
            throw new SmAgentApiConnectionException (c_bundle.getString("M_INVALID_MAXIMAL_CONNECTION_COUNT"));
        }
        if (m_defaultConnections <= 0)
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Default connection count <= 0");
            }
            throw new SmAgentApiConnectionException (c_bundle.getString("M_INVALID_DEFAULT_CONNECTION_COUNT"));
        }
        if (m_timeout < 0)
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Timeout < 0");
            }
            throw new SmAgentApiConnectionException (c_bundle.getString("M_INVALID_TIMEOUT"));
        }
        if (Util.isLogEnabled())
        {
            Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "init",
                "Initialized server - defaultConnections = " + m_defaultConnections +
                ", maxConnections = " + m_maxConnections);
        }
        // Every slot gets an unopened connection object at once; createConnection later picks the
        // first slot still in the init state.
        m_connections = new SmServerConnection[m_maxConnections];
        for (int i = 0;  i < m_connections.length;  i++)
        {
            m_connections[i] =  new SmServerConnection ();
        }
        if (Util.isLogEnabled())
        {
            Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "init", "Initialized server " + m_serverAddress);
        }
    }

    /** Opens the configured default number of connections to the server.
     * @return true if the connections were created, else false.
     * @throws SmAgentApiConnectionException
     * @throws SmCryptoProviderException
     * @throws SmConfigException
     */
    @Override
    boolean enable ()
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        if (Util.isLogEnabled())
        {
            Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "enable", "started");
        }
        // Succeeds only if all default connections can be opened; a single failed connect or
        // handshake makes enable return false.
        if (createConnections(m_defaultConnections))
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "enable", "Setting server " + m_serverAddress + " to active");
            }
            return (true);
        }
        if (Util.isLogEnabled())
        {
            Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "enable", "Failed to enable server " + m_serverAddress);
        }
        return (false);
    }

    @Override
    void disable ()
    {
        // Wakes any queued waiters with no connection and releases every open connection.
        releaseAllConnections();
    }

    /**Get the timeout in seconds.
     * @return the timeout in seconds.
     */
    long getTimeout()
    {
        // Converts the stored milliseconds back to whole seconds, e.g. 15000 gives 15.
        return m_timeout / 1000 ;
    }

    
    /** Creates up to <code>count</code> connections, limited by the maximal
     * connection count.
     * @param count
     * @return true is success else false.
     * @throws SmAgentApiConnectionException
     * @throws SmCryptoProviderException
     * @throws SmConfigException
     */
    protected boolean createConnections(int count)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        // A count of zero or less is a caller error and throws, unlike a full pool, which counts
        // as success.
        if (count <= 0)
        {
            if (Util.isLogEnabled())
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "createConnections", "Attempt to start <= 0 connections");
            throw new SmAgentApiConnectionException (c_bundle.getString("M_INVALID_CONNECTION_NUMBER"));
        }
        if (Util.isLogEnabled())
        {
            Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "createConnections", "Attempt to create connections = " + count);
        }
        // Timed-out connections are retried first; the result code is not used here, only the
        // effect on the slots.
        retryTimedoutConnections();
        // i and n advance together; i only numbers the failed attempt in the log, counting from
        // zero.
        for (int i = 0, n = 0;  n < count;  i++, n++)
        {
            // createConnection returns true when the pool is already full, so count is an upper
            // bound: with count 3, max 5 and 4 open, the first call opens the fifth and the other
            // two succeed without opening anything.
            if (!createConnection())
            {
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_WARNING, CLASS_NAME, "createConnections", "Failed to create connection " + i + " of " + count);
                }
                return (false);
            }
        }
        return (true);
    }

    /**
     * @return true is success
     * @throws SmAgentApiConnectionException
     * @throws SmCryptoProviderException
     * @throws SmConfigException
     */
    protected boolean createConnection()
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        // Checked without the lock as a quick exit; the scan below runs again under the lock, so a
        // race that fills the pool only leaves conn null, which also returns success.
        if (getConnectionCount() >= m_maxConnections)
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "createConnection", "Already at max connections, returning success");
            }
            return (true);
        }
        SmServerConnection conn = null;
        if (Util.isLogEnabled())
        {
            Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "createConnection", "Currently have " + getConnectionCount() + " connections to server.");
        }
        synchronized (m_serverLock)
        {
            // Only slots still in the init state can be opened; free, busy and timed-out slots are
            // skipped.
            for (int i = 0;  i < m_connections.length;  i++)
            {
                SmServerConnection c1 = m_connections[i];
                if ((c1 == null) || (c1.getState() != SmServerConnection.STATE_CN_INIT))
                {
                    continue;
                }
                // Reload the shared secret from the config file, if there is one.
                if (m_smConfigFile != null)
                    m_sharedSecret = m_smConfigFile.getAttribute (SM_CONF_SHARED_SECRET);
                // The slot is claimed and counted inside the lock so that two threads cannot open
                // the same slot; connect and handshake follow outside the lock so other threads
                // are not blocked on network I/O.
                conn = c1;
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "createConnection", "Creating a server connection, index = " + i);
                }
                conn.init(m_serverAddress, m_smConfigFile, m_hostName,
                            m_sharedSecret, m_version, m_timeout);
                m_connectionCount++;
                break;
            }
        }
        // Reached when no slot is in the init state, for example when every slot is busy or timed
        // out.
        if (conn == null)
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "createConnection", "All connections in use, returning success");
            }
            return (true);
        }
        // A failed connect or handshake releases the slot, undoing the count taken above, and
        // makes createConnections stop.
        if (!conn.connect ())
        {
            releaseConnection(conn);
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "createConnection", "Failed to connect; release connection.");
            }
            return (false);
        }
        if (!conn.handshake())
        {
            releaseConnection(conn);
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "createConnection", "Failed to handshake; release connection.");
            }
            return (false);
        }
        
        // The handshake may yield a shared secret that differs from the configured one; storing it
        // in the definition and on this server lets later connections use it, though
        // createConnection reloads it from the config file when there is one.
        String agentSharedSecret = conn.getSharedSecret();
        m_initDef.setSharedSecret(agentSharedSecret);
        setSharedSecret(agentSharedSecret);
        
        // The buffer-size exchange goes through processRequest on this connection; if it fails,
        // this is only logged and the connection still counts as created.
        if (!setMaxBufferSize(conn))
            if (Util.isLogEnabled())
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "createConnection", "Failed to negotiate the maximal buffer size.");
        if (Util.isLogEnabled())
        {
            Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "createConnection", "Connection successfully created. state = " + conn.getState());
        }
        return (true);
    }

    /**
     * @param waitForConnection if the connection is to be wait for 
     * 		<code>timeout</code> seconds
     * @return <code>SmServerConnection</code> if exists else null
     * @throws SmAgentApiConnectionException
     * @throws SmCryptoProviderException
     * @throws SmConfigException
     */
    SmServerConnection getConnection(boolean waitForConnection)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        SmServerConnection conn = null;
        SmConnectionWaiter waiter = null;
        // The connection is marked busy before the lock is released, so no other thread scanning
        // for free slots can take the same one.
        synchronized (m_serverLock)
        {
            for (int i = 0;  i < m_connections.length;  i++)
            {
                SmServerConnection c1 = m_connections[i];
                // Every slot is non-null after init, so this scan relies on init having run.
                if (c1.getState() != SmServerConnection.STATE_CN_FREE)
                {
                    continue;
                }
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "getConnection", "Found a free connection, index = " + i);
                }
                conn = c1;
                conn.setState(SmServerConnection.STATE_CN_BUSY);
                break;
            }
            // The waiter is queued inside the same lock as the scan, so a connection freed right
            // after the scan is handed to this waiter rather than marked free and missed.
            if ((conn == null) && waitForConnection)
            {
                waiter = new SmConnectionWaiter();
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "getConnection", "No free connections found, enqueuing waiter " + Integer.toHexString(waiter.hashCode()));
                }
                m_waiterQueue.add(waiter);
            }
        }
        if (waiter != null)
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "getConnection", "No free connections found, creating more within max.");
            }
            // Opening more connections may also let freeConnection serve this waiter, either
            // through another thread or through the request that ends the new connection's setup.
            if (!createConnections(m_connectionIncrement))
            {
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConnection", "Failed to create any connections, dequeueing waiter " + Integer.toHexString(waiter.hashCode()));
                }
                // When no connection can be opened, the waiter is removed and the method returns
                // null without waiting.
                synchronized (m_serverLock)
                {
                    m_waiterQueue.remove(waiter);
                    waiter = null;
                }
            }
            if (waiter != null)
            {
                // A hand-over may already have happened between queueing and this point, in which
                // case the thread takes the connection without waiting.
                if (waiter.isNotified())
                {
                    conn = waiter.getConnection();
                    if (Util.isLogEnabled())
                    {
                        Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "getConnection", "Done waiting, got connection " + ((conn == null) ? "<null>" : Integer.toHexString(conn.hashCode())) + " from waiter " + Integer.toHexString(waiter.hashCode()));
                    }
                }
                else
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "getConnection", "About to wait on waiter " + Integer.toHexString(waiter.hashCode()) + " for a free connection.");
                    }
                    try
                    {
                        synchronized (waiter)
                        {
                            // The wait is bounded by m_timeout in ms; a timeout of 0 makes
                            // Object.wait wait without limit. The flag is checked again under the
                            // waiter's lock, so a hand-over since the check above is not missed.
                            if (!waiter.isNotified())
                                waiter.wait(m_timeout);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // The interrupt flag is restored so callers can still see it; the method
                        // goes on to dequeue and return whatever the waiter holds.
                        Thread.currentThread().interrupt();
                    }
                    if (Util.isLogEnabled())
                    {
                        Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "getConnection", "Done waiting, dequeuing waiter " + Integer.toHexString(waiter.hashCode()));
                    }
                    // Removing the waiter and reading its connection under the server lock means
                    // freeConnection either finished the hand-over before this or can no longer
                    // find the waiter; on a timeout the connection is null.
                    synchronized (m_serverLock)
                    {
                        m_waiterQueue.remove(waiter);
                        conn = waiter.getConnection();
                    }
                }
            }
        }
        if (Util.isLogEnabled())
        {
            Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "getConnection", "Returning connection " + ((conn == null) ? "<null>" : Integer.toHexString(conn.hashCode())));
        }
        return (conn);
    }

    /**
     * Returns a borrowed connection: it goes to the oldest waiter if any, otherwise it becomes
     * free. Returns false and changes nothing for a null connection or one that is neither busy
     * nor timed out.
     */
    boolean freeConnection(SmServerConnection conn)
    {
        synchronized (m_serverLock)
        {
            if (conn == null || (conn.getState() != SmServerConnection.STATE_CN_BUSY && conn.getState() != SmServerConnection.STATE_CN_TIMEDOUT))
            {
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "freeConnection", "Nothing freed for connection + " + conn + ", state = " + ((conn == null) ? -1 : conn.getState()) );
                }

                return (false);
            }
            // The response timestamp set here is what deleteIdleConnections measures idle time
            // from.
            long curTime = System.currentTimeMillis();
            long startTime =  conn.getRequestStartTimestamp();
            conn.setLastResponseTimestamp(curTime);
            
            // A start time of 0 or less records no sample, so a timed-out request reset to 0
            // adds none.
            if (m_counter != null && startTime > 0)
                m_counter.addRequestTimeSample(curTime, curTime - startTime);
            SmConnectionWaiter waiter = null;
            if (m_waiterQueue.size() > 0)
            {
                waiter = (SmConnectionWaiter) m_waiterQueue.remove(0);
            }
            // A handed-over connection keeps its current state and goes straight to the waiter, so
            // it never appears free to other threads in between.
            if (waiter != null)
            {
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "freeConnection", "Handing connection " + Integer.toHexString(conn.hashCode()) + " to waiter " + Integer.toHexString(waiter.hashCode()));
                }
                waiter.setConnection(conn);
                waiter.setNotified();
            }
            else
            {
                conn.setState(SmServerConnection.STATE_CN_FREE);
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "freeConnection", "Freed connection " + Integer.toHexString(conn.hashCode()));
                }
            }
        }
        return (true);
    }

    /**
     * Closes a connection and lowers the open count; slots still in the init state are skipped so
     * that an unopened slot is never counted down. Safe to call inside m_serverLock, since Java
     * monitors are reentrant.
     */
    void releaseConnection(SmServerConnection conn)
    {
        synchronized (m_serverLock)
        {
            if (conn == null || conn.getState() == SmServerConnection.STATE_CN_INIT)
            {
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "releaseConnection", "Nothing released for connection + " + conn + ", state = " + ((conn == null) ? -1 : conn.getState()) );
                }
                return;
            }
            conn.release();
            m_connectionCount--;
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "releaseConnection", "Released connection " + Integer.toHexString(conn.hashCode()) + ", count = " + m_connectionCount);
            }
        }
    }

    /**
     * Waiters are woken with a null connection first, so their getConnection calls return null
     * instead of waiting for connections that are about to close.
     */
    void releaseAllConnections()
    {
        synchronized (m_serverLock)
        {
            SmConnectionWaiter waiter;
            while (m_waiterQueue.size() > 0)
            {
                waiter = (SmConnectionWaiter) m_waiterQueue.remove(0);
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "releaseAllConnections", "Waking waiter " + Integer.toHexString(waiter.hashCode()));
                }
                waiter.setConnection(null);
                waiter.setNotified();
            }
            for (int i = 0;  i < m_connections.length;  i++)
            {
                // releaseConnection takes m_serverLock again, which the reentrant monitor allows
                // while it is already held here.
                releaseConnection(m_connections[i]);
            }
        }
    }

    /**
     * Releases free connections whose last response is more than CLIENT_IDLE_TIMEOUT seconds old,
     * e.g. older than 30000 ms; timed-out ones are dropped only when deleteTimeoutedConn is true.
     */
    void  deleteIdleConnections(boolean deleteTimeoutedConn) {
        synchronized (m_serverLock) {
            for (int i=0; i < m_connections.length; i++) {                
            	if(Util.isLogEnabled())
            		Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "releaseAllConnection", "enter");
                SmServerConnection conn = m_connections[i];
                if (conn.getState() == SmServerConnection.STATE_CN_FREE) {
                    long curTimeMillis = System.currentTimeMillis();                    
                    // Idle time is measured from the last response recorded by freeConnection.
                    if((curTimeMillis - conn.getLastResponseTimestamp()) > CLIENT_IDLE_TIMEOUT * 1000 ) {
                    	if(Util.isLogEnabled())
                    		Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "releaseAllConnection", "free");
                    	releaseConnection(conn);
                    }
                } 
                else if(conn.getState() == SmServerConnection.STATE_CN_TIMEDOUT && deleteTimeoutedConn) {
                    // A timed-out connection is dropped once the time since its last response
                    // exceeds the idle limit plus the request timeout, e.g. 30 s idle and a 10 s
                    // timeout give 40000 ms.
                    if((System.currentTimeMillis() - conn.getLastResponseTimestamp()) > CLIENT_IDLE_TIMEOUT * 1000 + m_timeout ) {
                    	if(Util.isLogEnabled())
                    		Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "releaseAllConnection", "timeout");
                    	releaseConnection(conn);
                    }
                }
            }
        }
    }

  /**
     * @return error code if any
     */
    int retryTimedoutConnections()
    {
        // foundUp records a free connection and foundTimedOut a timed-out one; together they pick
        // the code returned after the scan.
        boolean foundUp = false;
        boolean foundTimedOut = false;
        synchronized (m_serverLock)
        {
            for (int i = 0;  i < m_connections.length;  i++)
            {
                SmServerConnection conn = m_connections[i];
                if (conn.getState() == SmServerConnection.STATE_CN_FREE)
                {
                    foundUp = true;
                    continue;
                }
                if (conn.getState() == SmServerConnection.STATE_CN_TIMEDOUT)
                {
                    foundTimedOut = true;
                }
                else
                {
                    continue;
                }
                try
                {
                    // Marking the connection busy keeps other threads from taking it during the
                    // flush, and lets freeConnection accept it afterwards.
                    conn.setState(SmServerConnection.STATE_CN_BUSY);
                    int rv = conn.flush();
                    if (rv == SUCCESS)
                    {
                        // A successful flush returns the connection to the pool, or to the oldest
                        // waiter, and stops the scan at the first recovered connection.
                        freeConnection(conn);
                        return (SUCCESS);
                    }
                    if (rv == FAILURE)
                    {
                        if (Util.isLogEnabled())
                        {
                            Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "retryTimedoutConnections", "Error retrying connection failed");
                        }
                        // A failed or timed-out flush closes the connection and ends the scan with
                        // FAILURE.
                        releaseConnection(conn);
                        return (FAILURE);
                    }
                    if (rv == TIMEOUT)
                    {
                        if (Util.isLogEnabled())
                        {
                            Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "retryTimedoutConnections", "TIMEOUT1 Error retrying connection timed");
                        }
                        releaseConnection(conn);
                        return (FAILURE);
                    }
                }
                catch (Exception e)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "retryTimedoutConnections", "Error retrying connection = " + conn + ": " + e);
                    }
                    releaseConnection(conn);
                    return (FAILURE);
                }
            }
        }
        // Without an early return, the result is SUCCESS only when at least one connection was
        // free and none were timed out; otherwise it is NOCONNECTION.
        if (!foundUp || foundTimedOut)
        {
            if (Util.isLogEnabled())
            {
                Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "retryTimedoutConnections", "Error retrying connection NO CONN");
            }
            return (NOCONNECTION);
        }
        return (SUCCESS);
    }

    /**
     * @param request packet
     * @param rv error pass out parameter
     * @return if rv is 0 and <code>SmAgentPacket</code> returned
     * 		: else null
     * @throws SmAgentApiConnectionException
     * @throws SmCryptoProviderException
     * @throws SmConfigException
     */
    @Override
    SmAgentPacket processRequest(SmAgentPacket request, int rv[])
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        // Passing no connection makes the loop borrow one from the pool, waiting for it if needed.
        return (processRequest(request, null, rv));
    }
    

    /**
     * Sends one request and returns the response, storing SUCCESS, FAILURE or TIMEOUT in rv[0].
     * With a given connection, the first attempt uses it; after a failure any later attempt
     * borrows from the pool.
     */
    SmAgentPacket processRequest(SmAgentPacket request, SmServerConnection conn, int rv[])
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        // whether to wait for a free connection when none is available
        boolean foundTimedOut = true;
        // whether the one retry after a failed connection was already made
        boolean retried = false;
        // set when a connection failed while writing or reading
        boolean foundConnectionFailed = false;
        SmAgentPacket response = null;

        int errCode = SUCCESS;
        int readErrCode[] = new int[1];

        while (true)
        {
            if (conn == null)
            {
                // foundTimedOut starts true, so the first borrow waits; after a connection fails,
                // the next borrow does not wait.
                conn = getConnection(foundTimedOut);
            }
            if (conn == null)
            {
                // A null result after a waiting borrow is reported as a timeout; this also covers
                // the single retry below when it still finds nothing.
                if (foundTimedOut)
                {
                    if (Util.isLogEnabled())
                        Util.display (Util.LOG_LEVEL_ERROR, CLASS_NAME, "processRequest", "Failed request as timeout, unable to get a connection.");
                    errCode = TIMEOUT;
                    rv[0] = errCode;
                    return null;
                }
                //failure case. Retry once, waiting for a connection.
                if(!retried && foundConnectionFailed) {
                    foundTimedOut = true;
                    retried = true;
                    continue;
                } else {
                    errCode = FAILURE;
                    rv[0] = errCode;
                    return null;
                }
            } else {
                foundTimedOut = false;
            }
            
            try
            {
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest", "Writing the request; type = " + request.getType());
                }
                // The start time is what freeConnection uses to compute the request-time sample.
                conn.setRequestStartTimestamp(System.currentTimeMillis());
                errCode = conn.write(request, m_timeout);
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest", "Writing the request; return code = " + errCode);
                }
                //in case of error retry mechanism will catch these and retry if possible
                if (errCode == FAILURE)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest", "Error writing request to server.");
                    }
                    // A connection that fails while writing is closed and not reused; the loop
                    // then borrows another one.
                    releaseConnection(conn);
                    conn= null;
                    foundConnectionFailed = true;
                    continue;
                }

                //now read
                readErrCode[0] = SUCCESS;
                response = conn.read(m_timeout, readErrCode) ;
                
                if (readErrCode[0] == TIMEOUT)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest", "Timeout reading response from server.");
                    }
                    // On a read timeout the connection is neither freed nor closed: it is kept as
                    // timed out for retryTimedoutConnections or deleteIdleConnections, and the
                    // cleared start time keeps freeConnection from recording a sample for it.
                    conn.setState(SmServerConnection.STATE_CN_TIMEDOUT);
                    conn.setTimedOutTimestamp(System.currentTimeMillis());
                    conn.setRequestStartTimestamp(0);
                    errCode = TIMEOUT;
                    rv[0] = errCode;
                    return null;                    
                    
                }
                else if (readErrCode[0] == FAILURE)
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest", "Error reading response from server.");
                    }
                    releaseConnection(conn);
                    conn= null;
                    foundConnectionFailed = true;
                    continue;
                }
                
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_INFO, CLASS_NAME, "processRequest", "Successfully read response.");
                }
                errCode=SUCCESS;
                rv[0] = errCode;
                // Only a fully read response returns the connection to the pool or to a waiter.
                freeConnection (conn);
                return (response);                
            }
            catch (IOException ioe)
            {
                if (Util.isLogEnabled())
                {
                    Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "processRequest", "Exception reading server response.");
                    ioe.printStackTrace();
                }
                // An I/O exception is handled like a failed read: the connection is closed and the
                // loop repeats without an explicit continue.
                releaseConnection(conn);
                conn= null;
                foundConnectionFailed = true;
            }
        }        
    }


    /**get the maxBufferSize from the PS and update the m_maxBufferSize
     * @param conn
     * @throws SmAgentApiConnectionException
     * @throws SmCryptoProviderException
     * @throws SmConfigException
     * @return true if success else false
     */
    boolean setMaxBufferSize(SmServerConnection conn)
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        SmAgentTliPacket packet = new SmAgentTliPacket ();
        packet.setType(SmAgentTli_Req_BufferLimit);
        int rv[] = new int[1];
        // The exchange runs on the new connection itself, so the server is asked before the
        // connection is handed out for ordinary requests.
        SmAgentTliPacket response = (SmAgentTliPacket) processRequest(packet, conn, rv);
        // A reply of accept counts as success even if it carries no buffer-limit attribute, in
        // which case the size is left unchanged.
        if (rv[0] == SUCCESS && response != null && response.getType() == SmAgentTli_Resp_Accept)
        {
            List responseAttributes = response.getAttributes();
            if (responseAttributes != null)
            {
                for (Iterator it = responseAttributes.iterator(); it.hasNext();)
                {
                    SmAttribute attribute = (SmAttribute)(it.next());
                    if (attribute != null && attribute.getId() == SmAgentTli_BufferLimit)
                    {
                        try
                        {
                            // The value is read as a big-endian four-byte integer, the ByteBuffer
                            // default.
                            int temp_maxBufferSize = ByteBuffer.wrap(attribute.getValue()).getInt();
                            synchronized (m_serverLock)
                            {
                                //make sure we do not decrease the buffer size
                                if( temp_maxBufferSize > m_maxBufferSize )
                                    m_maxBufferSize = temp_maxBufferSize ;                                
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            throw new SmAgentApiConnectionException (-1, c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), e);
                        }
                        break;
                    }
                }
            }
            return true;
        }
        else
        {
           return false;
        }
    }

    @Override
    int getMaxBufferSize()
    {
        // Read under the lock because setMaxBufferSize may change it from another thread.
        synchronized (m_serverLock)
        {
            return (m_maxBufferSize);
        }
    }

    /**
     * Counts opened slots; logStats counts by state instead and may give a different figure.
     */
    int getConnectionCount()
    {
        synchronized (m_serverLock)
        {
            return (m_connectionCount);
        }
    }

    @Override
    void logStats(OutputStream out)
    {
        //count connectations with given states
        int freeConn=0, busyConn=0, timedOutConn=0;
        
        // The states are read without m_serverLock, so the counts are a snapshot that may shift
        // while it is being taken.
        for (int i = 0;  i < m_connections.length;  i++)
        {
            switch( m_connections[i].getState() )
            {
            case SmServerConnection.STATE_CN_BUSY:
                busyConn++;
                break;
            case SmServerConnection.STATE_CN_FREE:
                freeConn++;
                break;
            case SmServerConnection.STATE_CN_TIMEDOUT:
                timedOutConn++;
                break;
            default:
                break;
            }            
        }
        PrintStream logFile = null;
        // A PrintStream is used as given; any other stream is wrapped so that println can be used.
        if (out instanceof PrintStream)
        {
            logFile = (PrintStream) out;
        }
        else
        {
            logFile = new PrintStream (out);
        }
        logFile.println ("    Server [" + m_serverAddress.toString() + "]:");
        logFile.println ("        state is " + getStatus());
        logFile.println ("        average response time is " + String.valueOf(m_counter.getAverageResponseTime()) + " (msec)");
        logFile.println ("        throughput is " + String.valueOf(m_counter.getCurrentThroughput()) + " (req/sec)");
        logFile.println ("        max throughput is " + String.valueOf(m_counter.getMaxThroughput()) + " (req/sec)");
        logFile.println ("        min throughput is " + String.valueOf(m_counter.getMinThroughput()) + " (req/sec)");
        logFile.println ("        avg throughput is " + String.valueOf(m_counter.getAverageThroughput()) + " (req/sec)");
        
        logFile.println ("        Connections:");
        // The total covers only free, busy and timed-out slots, so slots that are still unopened
        // are left out.
        logFile.println ("            connection count is " + String.valueOf(freeConn + busyConn + timedOutConn ));
        logFile.println ("            free connection count is " + String.valueOf(freeConn));
        logFile.println ("            busy connection count is " + String.valueOf(busyConn));
        logFile.println ("            timedout connection count is " + String.valueOf(timedOutConn));
    }
}
