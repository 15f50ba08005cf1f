package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The SmUserAgentDef class represents a user agent definition.
 * 
 */
public class SmUserAgentDef 
{
    /**
     * Held as a String; the format is not checked.
     */
    private String m_clientIpAddress = null;

    /**
     * Constructor for a user agent definition.
     * 
     * @param p_clientIpAddress
     *            Client IP address
     */
    public SmUserAgentDef(String p_clientIpAddress) 
    {
        // Null or malformed addresses are accepted as given.
        m_clientIpAddress = p_clientIpAddress;
    }
    
    /**
     * Get the client IP address.
     * 
     * @return Client IP address
     */
    public String getClientIpAddress()
    {
        return m_clientIpAddress;
    }
    
}
