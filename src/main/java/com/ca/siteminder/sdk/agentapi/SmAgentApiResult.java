/*
 * Holds a success flag, an optional attribute list and a reason code. There are no setters, and
 * getAttributeList returns the same list reference passed to the constructor, not a copy.
 * Constructors that omit values leave attributes null and the reason 0.
 */
package com.ca.siteminder.sdk.agentapi;

import java.util.List;

public class SmAgentApiResult
    implements SmAgentApiConstants
{
    private boolean m_result = true;
    private List m_attributes = null;
    private int m_reason = 0;

    public SmAgentApiResult( boolean result )
    {
        m_result = result;
    }

    public SmAgentApiResult( boolean result, List attributes )
    {
        m_result = result;
        m_attributes = attributes;
    }

    public SmAgentApiResult( boolean result, List attributes, int reason )
    {
        m_result = result;
        m_attributes = attributes;
        m_reason = reason;
    }

    public boolean isSuccess()
    {
        return m_result;
    }

    public List getAttributeList()
    {
        return m_attributes;
    }

    public int getReason()
    {
        return m_reason;
    }
}
