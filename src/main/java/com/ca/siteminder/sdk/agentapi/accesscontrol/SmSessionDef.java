package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The SmSessionDef class contains a session definition.
 * 
 */
public class SmSessionDef
{
    /**
     * Every int field defaults to -1 as "not set". Callers should test for -1 before doing any
     * arithmetic with these values.
     */
    private int m_idleTimeout = -1;
    private int m_maxTimeout = -1;
    /**
     * The time values are plain ints with no unit enforced here. Differences such as current minus
     * start are only meaningful when both are set, i.e. not -1.
     */
    private int m_currentServerTime = -1;
    private int m_sessionStartTime = -1;
    private int m_sessionLastTime = -1;
    /**
     * Id and spec default to null.
     */
    private String m_id = null;
    private String m_spec = null;

    /**
     * Builds a session with every int at -1 and both strings null.
     */
    public SmSessionDef() {}
    
    /**
     * Constructor for Session Definition.
     * 
     * @param p_idleTimeout
     *            Session idle timeout
     * @param p_maxTimeout
     *            Session max timeout
     * @param p_currentServerTime
     *            Current server time
     * @param p_sessionStartTime
     *            Session start time
     * @param p_sessionLastTime
     *            Session last update time
     * @param p_id
     *            Session ID
     * @param p_spec
     *            Session spec
     */
    public SmSessionDef(
            int p_idleTimeout, 
            int p_maxTimeout,
            int p_currentServerTime, 
            int p_sessionStartTime, 
            int p_sessionLastTime,
            String p_id,
            String p_spec) 
    {
        // Values are stored as given, with no range checks; negative or zero timeouts pass through
        // unchanged.
        m_idleTimeout = p_idleTimeout;
        m_maxTimeout = p_maxTimeout;
        m_currentServerTime = p_currentServerTime;
        m_sessionStartTime = p_sessionStartTime;
        m_sessionLastTime = p_sessionLastTime;
        m_id = p_id;
        // The spec string is kept verbatim and never parsed or checked here.
        m_spec = p_spec;
    }
    
    /**
     * Get session idle timeout.
     * 
     * @return Session idle timeout
     */
    public int getIdleTimeout()
    {
        return m_idleTimeout;
    }
    
    /**
     * Get session max timeout.
     * 
     * @return Session max timeout
     */
    public int getMaxTimeout()
    {
        return m_maxTimeout;
    }
    
    /**
     * Get current server time.
     * 
     * @return Current server time
     */
    public int getCurrentServerTime()
    {
        return m_currentServerTime;
    }
    
    /**
     * Get session start time.
     * 
     * @return Session start time
     */
    public int getSessionStartTime()
    {
        return m_sessionStartTime;
    }
    
    /**
     * Get session last update time.
     * 
     * @return Session last update time
     */
    public int getSessionLastTime()
    {
        return m_sessionLastTime;
    }
    
    /**
     * Get session ID.
     * 
     * @return Session ID
     */
    public String getId()
    {
        return m_id;
    }
    
    /**
     * Get session spec.
     * 
     * @return Session spec
     */
    public String getSpec()
    {
        return m_spec;
    }
    
}
