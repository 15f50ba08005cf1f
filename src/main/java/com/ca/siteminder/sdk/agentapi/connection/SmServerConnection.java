/*
 * Wraps one agent-to-server link: it holds the address, device name, shared secret, optional
 * config file and a TLI session, plus a state code and three timestamps that callers read and set.
 * The expected order is init (creates the session and marks the connection BUSY), then connect
 * (opens a TCP transport and binds it to the session), then handshake (session setup plus an
 * optional shared-secret rollover into the config file), then read, write or flush, and finally
 * release, which tears the session down and returns to INIT. Session errors are turned into int
 * codes rather than thrown: read stores the code in error[0], while write and flush return it.
 * Apart from init and release, state changes are made by callers through setState.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentPacket;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentSession;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTcpTransport;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliException;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.ResourceBundle;

// Single connection to server
class SmServerConnection implements SmAgentApiConstants
{
    /**
     * Tag passed as the class name in every log line written here.
     */
    private static final String CLASS_NAME = "SmServerConnection";
    private static final String MESSAGES_CLASSNAME =
    		SmConnectionMessages.getName();
    /**
     * Loaded once per class; supplies the localized text for the connection exception thrown when
     * init cannot read the config.
     */
    private static ResourceBundle c_bundle =
    		ResourceBundle.getBundle(MESSAGES_CLASSNAME);
    
    /**
     * Device name and shared secret come either from the config file or from the explicit init
     * overload, and both are passed to the session constructor.
     */
    private String m_deviceName;
    private String m_sharedSecret;
    private SocketAddress m_sockAddr;
    private SmConfigFile m_configFile;
    
    /**
     * Created by init and set to null by release; connect, handshake, read, write and flush all
     * dereference it, so init must come first.
     */
    private SmAgentSession m_session;

    /**
     * State codes. In this class only init (INIT to BUSY) and release (any state back to INIT)
     * change m_state; every other transition is made by callers through setState.
     */
    static final int STATE_CN_INIT      = 0;
    static final int STATE_CN_FREE      = 1;
    static final int STATE_CN_BUSY      = 2;
    static final int STATE_CN_TIMEDOUT  = 3;
    static final int STATE_CN_ABORTING  = 4;
    private int m_state = STATE_CN_INIT;
    /**
     * All three timestamps are zeroed by init and are otherwise only stored and returned here.
     */
    private long m_lastResponseTimestamp;
    private long m_timedOutTimestamp;
    private long m_requestStartTimestamp;
    
    void init(SocketAddress sockAddr,
              SmConfigFile configFile,
              int requestTimeout)
    throws  SmAgentApiConnectionException 
    {
       // Delegates with a recycle timeout of 30000L.
       init(sockAddr, configFile, requestTimeout, 30000L);
    }
    
    void init(SocketAddress sockAddr,
              SmConfigFile configFile, 
              int requestTimeout,
              long connRecycleTimeout)
    throws SmAgentApiConnectionException
    {
        if (Util.isLogEnabled())
        {
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init",
                    "Attempt to init connection");
        }
    
        
        // A second init on a live connection does nothing and keeps the existing session, so
        // release must be called before re-initializing.
        if (m_state == STATE_CN_INIT)
        {
            // If either attribute cannot be read, init throws with the cause attached and m_state
            // stays INIT, so no session is created.
            try
            {
                m_deviceName = configFile.getAttribute(SM_CONF_HOST_NAME);
                m_sharedSecret = 
                	configFile.getAttribute(SM_CONF_SHARED_SECRET);
            }
            catch (Exception ex)
            {
                if (Util.isLogEnabled())
                {
                     Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "init",
                             "Unable to get agent name or shared secret");
                }
                
                throw new SmAgentApiConnectionException(
                		c_bundle.getString("M_INVALID_CONFIG_INFO"), ex);
            }
            
            m_sockAddr = sockAddr;
            m_configFile = configFile;
            
            // A new connection starts as BUSY rather than FREE.
            m_state = STATE_CN_BUSY;
            m_timedOutTimestamp = 0;
            m_requestStartTimestamp = 0;
            m_lastResponseTimestamp = 0;
            // The session is built with the name and secret but has no transport yet; connect
            // supplies one.
            m_session = new SmAgentTliSession(m_deviceName, m_sharedSecret);
        }
    }
    
    void init(SocketAddress sockAddr,
              SmConfigFile configFile, 
              String deviceName,
              String sharedSecret,
              int requestTimeout) 
    {
       // Same recycle timeout default as the config-file overload.
       init(sockAddr, configFile, deviceName, sharedSecret,
    		   requestTimeout, 30000L);
    }
    
    void init(SocketAddress sockAddr,
              SmConfigFile configFile, 
              String deviceName,
              String sharedSecret,
              int requestTimeout,
              long connRecycleTimeout) 
    {
        if (Util.isLogEnabled())
        {
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "init",
                    "Attempt to init connection");
        }

        // This overload takes the name and secret directly and never throws; configFile may be
        // null, in which case handshake skips the secret rollover.
        if (m_state == STATE_CN_INIT)
        {
        	
            m_sockAddr = sockAddr;
            m_deviceName = deviceName;
            m_sharedSecret = sharedSecret;
            
            m_configFile = configFile;
            
            m_state = STATE_CN_BUSY;
            m_timedOutTimestamp = 0;
            m_requestStartTimestamp = 0;
            m_lastResponseTimestamp = 0;
            m_session = new SmAgentTliSession(m_deviceName, m_sharedSecret);
        }    	
    }
    
    void release()
    {
        // Releasing a connection that is already INIT does nothing, so repeated calls have no
        // effect.
        if (m_state != STATE_CN_INIT)
        {
            try
            {
                // Teardown errors are swallowed so the state is always reset and the session
                // dropped.
                m_session.teardown();
            }
            catch (Exception ex)
            {
            }
            
            m_state = STATE_CN_INIT;
          
            m_session = null;
        }
    }

    String getSharedSecret()
    {
    	return m_sharedSecret;
    }
    
    /**
     * Only the stored field changes; m_session, built with the earlier secret, is not touched
     * here.
     */
    void setSharedSecret(String sharedSecret)
    {
    	m_sharedSecret = sharedSecret;
    }
    
    int getState()
    {
        return m_state;
    }
    
    /**
     * Any int is accepted; there is no check against the STATE_CN_* codes.
     */
    void setState(int state)
    {
        m_state = state;
    }
    
    long getRequestStartTimestamp()
    {
        return m_requestStartTimestamp;
    }
    
    void setRequestStartTimestamp(long timestamp)
    {
        m_requestStartTimestamp = timestamp;
    }
    
    long getLastResponseTimestamp()
    {
        return m_lastResponseTimestamp;
    }
    
    public long getTimedOutTimestamp()
    {
        return m_timedOutTimestamp;
    }
    
    public void setTimedOutTimestamp(long timestamp)
    {
        m_timedOutTimestamp = timestamp;
    }
    
    void setLastResponseTimestamp(long timestamp)
    {
        m_lastResponseTimestamp = timestamp;
    }
    
    /**
     * Returns false on any failure instead of throwing; the session is bound only after a
     * successful TCP connect.
     */
    boolean connect()
    {
        try
        {
            // A fresh transport is created on every call.
            SmAgentTcpTransport transport = 
            	SmAgentTcpTransport.newInstance(m_sockAddr);
            
            boolean retValue = transport.connect(m_sockAddr);
            
            if (retValue)
            {
	            m_session.bindToTransport(transport);
            }
            
            return retValue;
        }
        catch (SmAgentTliException ex)
        {
    		if (Util.isLogEnabled())
    		{
    			Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "connect",
    					"Exception binding to transport: " + ex);
    			
    			ex.printStackTrace(); // for trace
    		}
    		return false;
        }
        catch (Exception ex)
        {
    		if (Util.isLogEnabled())
    		{
    			Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "connect",
    					"Exception calling TCP transport connect: " + ex);
    			
    			ex.printStackTrace(); // for trace
    		}
    		return false;
        }
    }
    
    /**
     * Returns false if session setup throws; otherwise it returns the setup result, unless the
     * rollover below fails on encoding. Exceptions from the config update or write propagate to
     * the caller.
     */
    boolean handshake()
    throws SmCryptoProviderException, SmConfigException
    {
    	boolean retValue = false;
    	
    	try
    	{
    		retValue = m_session.setup();
    	}
    	catch (Exception ex)
    	{

    		if (Util.isLogEnabled())
    		{
    			Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "handshake",
    					"Failed session setup.");
    			ex.printStackTrace(); // for trace
    		}

    		return false;
    	}
    	
    	// Rollover runs only for connections created with a config file; with a null file the
    	// session's pending secret is never fetched or cleared here.
    	if (m_configFile != null)
    	{
    		// Check if the server has new shared secret with it.
    		long newPrimaryKeyTimestamp = m_session.getNewSharedSecretTimestamp();
    		// The timestamp is read before the secret is fetched, and the fetch also clears the
    		// secret from the session, so it can be applied only once.
    		byte[] newPrimaryKeyBuff = m_session.getAndClearNewSharedSecret();
    		if (newPrimaryKeyBuff != null)
    		{
    			try 
    		    {
    				if (Util.isLogEnabled())
    				{
    					Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "handshake",
    								"Updating the shared secret");
    				}
    				// The agent now has the new Key and the data as well. 
    				// Update the config file and the memory
    				String newPrimaryKey = 
    					new String(newPrimaryKeyBuff, "UTF-8");
    				// Memory and disk are updated only when the config file accepts the new
    				// secret; if it refuses, the secret is discarded and handshake still returns
    				// the setup result.
    				if (m_configFile.updateSharedSecret
    						(newPrimaryKey, newPrimaryKeyTimestamp))
    				{
    			    	// Update the in memory
    					setSharedSecret(SM_CONF_SHARED_SECRET.encrypt(newPrimaryKey));
    			    	// write to the disk
    			    	if (Util.isLogEnabled())
    		    		{
    		    			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "handshake",
    		    					"Writing to the configuration file: " +
    		    					m_configFile.getFilename());
    		    		}
    			    	// Persists the config only after the in-memory secret has been replaced.
    			    	m_configFile.write();
    				}
    		    }//try
    			catch (UnsupportedEncodingException ex2)
    		    {
    		    	if (Util.isLogEnabled())
    		    	{
    		    		Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "handshake",
    		    				"Failed shared secret rollover.");
    		    		ex2.printStackTrace(); // for trace
    		    	}
    		    	// An encoding failure turns an otherwise successful setup into false.
    		    	return false;
    		    }
    		    finally
    		    {
    		    	// Zeroes the raw secret bytes in finally, so they are cleared whether the
    		    	// update succeeded, returned early or threw.
    		    	if (newPrimaryKeyBuff != null)
    			    {
    			    	Arrays.fill(newPrimaryKeyBuff, (byte)0);
    			    }
    			    newPrimaryKeyBuff = null;
    		    }
    		}//if (newPrimaryKeyBuff != null)
    	}
    	
    	return retValue;
    }
    
    /**
     * Returns null when the session raises a TLI exception. error[0] receives SUCCESS or the error
     * code; a null or empty array means no code is reported. IOException propagates to the caller.
     */
    SmAgentPacket read(int[] error) 
    throws IOException
    {
        SmAgentPacket packet = null;
        int err = SUCCESS;
        
        try
        {
        	packet = m_session.read();
        }
        catch (SmAgentTliException ex)
        {
        	// Uses the exception's own code when it carries one, otherwise the generic FAILURE.
        	if (ex.isErrorCodeUsed())
        	{
        		err = ex.getErrorCode();
        	}
        	else
        	{
        		err = FAILURE;
        	}

            if (Util.isLogEnabled())
            {
                 Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "read",
                         "TLI Exception reading the packet with status = " + 
                         err + ": " + ex);
                 
                 ex.printStackTrace(); // for trace
            }
        }
        
        if (error != null && error.length > 0)
        {
        	error[0] = err;
        }
        
        return packet;
    }
    
    /**
     * Same contract as read(int[]), but the wait is bounded by the nanosecond timeout passed to
     * the session.
     */
    SmAgentPacket read(long timeoutInNanoSec, int[] error)
    throws IOException
    {
    	SmAgentPacket packet = null;
        int err = SUCCESS;
                
        try
        {
            packet = m_session.read(timeoutInNanoSec);
        }
        catch (SmAgentTliException ex)
        {
        	if (ex.isErrorCodeUsed())
        	{
        		err = ex.getErrorCode();
        	}
        	else
        	{
        		err = FAILURE;
        	}

            if (Util.isLogEnabled())
            {
                 Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "read",
                         "TLI Exception reading the packet with status = " + 
                         err + ": " + ex);
                 
                 ex.printStackTrace(); // for trace
            }
        }
                

        if (error != null && error.length > 0)
        {
        	error[0] = err;
        }
        
        return packet;
    }
    
    /**
     * Maps the session's byte count to a status: 128 bytes written gives 0, 0 bytes gives -1, and
     * a negative count such as -5 is returned as is. A TLI exception returns its code, or FAILURE
     * when it has none.
     */
    int write(SmAgentPacket packet) 
    throws IOException
    {
        int written = 0;
        int retValue = 0;
        
        try
        {
            written = m_session.write(packet);
        }
        catch (SmAgentTliException ex)
        {
            if (Util.isLogEnabled())
            {
                 Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "write",
                         "Exception reading the packet: " + ex);
                 
                 ex.printStackTrace(); // for trace
            }
            
            if (ex.isErrorCodeUsed())
            {
                return ex.getErrorCode();
            }
            else
            {
                return FAILURE;
            }
            
        }
        
        if (retValue == 0)
        {
            if (written > 0)
            {
                retValue = 0;
                
                if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", 
                            "Successfully wrote total bytes = " + written);
                }
            }
            else if (written == 0)
            {
                retValue = -1;

                if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "write", 
                            "Failed to write bytes");
                }
            }
            else
            {
                retValue = written;
            }
        }

        return retValue;
    }
    
    /**
     * Same status mapping as write(packet), with the timeout passed through to the session.
     */
    int write(SmAgentPacket packet, long timoutInNanosec) 
    throws IOException
    {
        int written = 0;
        int retValue = 0;
        
        try
        {
            written = m_session.write(packet, timoutInNanosec);
        }
        catch (SmAgentTliException ex)
        {
            if (Util.isLogEnabled())
            {
                 Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "write",
                         "Exception reading the packet: " + ex);
                 
                 ex.printStackTrace(); // for trace
            }
            
            if (ex.isErrorCodeUsed())
            {
                return ex.getErrorCode();
            }
            else
            {
                return FAILURE;
            }
            
        }
        
        if (retValue == 0)
        {
            if (written > 0)
            {
                retValue = 0;
                
                if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "write", 
                            "Successfully wrote total bytes = " + written);
                }
            }
            else if (written == 0)
            {
                retValue = -1;

                if (Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "write", 
                            "Failed to write bytes");
                }
            }
            else
            {
                retValue = written;
            }
        }

        return retValue;
    }
    
    // Flush connection
    int flush()
    {
    	SmAgentPacket respPacket = null;
    	try
        {
            long defaultSocketTimeout = -1;
            respPacket = m_session.read(defaultSocketTimeout);
            if (respPacket == null)
            {
            	return FAILURE;
            }
            
        }
        catch (IOException ex)
        {
            if (Util.isLogEnabled())
            {
                 Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "flush", 
                         "Failed flushing connection: " + this.toString() 
                         + ": " + ex);
                 
                 ex.printStackTrace(); // for trace
            }
            return FAILURE;
        }
    	catch (SmAgentTliException ex)
        {
            if (Util.isLogEnabled())
            {
                 Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "flush", 
                        "exFailed flushing connection: " + this.toString() 
                         + ": " + ex);
                 
                 ex.printStackTrace(); // for trace
            }
            // The exception's own code takes priority over FAILURE.
            if (ex.isErrorCodeUsed())
            {
                if (Util.isLogEnabled()) {
                    Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "flush", 
                             "geterror "+ex.getErrorCode());           }
            	return ex.getErrorCode();
            }
            return FAILURE; 
        }
    	return SUCCESS;
    }
    
    /**
     * toString
     * <p>
     * Dumps connection information
     * 
     * @return connection string
     */
    @Override
    public String toString()
    {
        // Only the device name and state are included; the shared secret never appears in log text
        // built from this.
        return "deviceName = " + m_deviceName +
            ", state = " + m_state;
    }
}
