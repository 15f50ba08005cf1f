package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The SmResourceContextDef class represents a resource context.
 * 
 */
public class SmResourceContextDef 
{
    /**
     * All four fields are set once in the constructor; there is no setter and no no-arg
     * constructor.
     */
    private String m_agent = null;
    private String m_server = null;
    private String m_resource = null;
    private String m_action = null;

    /**
     * Constructor for a resource context.
     * 
     * @param p_agent
     *            Name of the agent.
     * @param p_server
     *            Name of the server.
     * @param p_resource
     *            Name of the resource.
     * @param p_action
     *            Action associated with the resource context.
     */
    public SmResourceContextDef(
            String p_agent, 
            String p_server, 
            String p_resource, 
            String p_action) 
    {
        m_agent = p_agent;
        m_server = p_server;
        m_resource = p_resource;
        // Values are stored without null or empty checks, so any of them may be null when read
        // back.
        m_action = p_action;
    }
    
    /**
     * Get agent name.
     * 
     * @return Name of the agent
     */
    public String getAgent()
    {
        return m_agent;
    }
    
    /**
     * Get server name.
     * 
     * @return Name of the server
     */
    public String getServer()
    {
        return m_server;
    }
    
    /**
     * Get resource path.
     * 
     * @return Path of the resource
     */
    public String getResource()
    {
        // Returns the resource exactly as passed in; no normalization happens here.
        return m_resource;
    }
    
    /**
     * Get resource action.
     * 
     * @return Action associated with the resource context.
     */

    public String getAction()
    {
        return m_action;
    }
    
}
