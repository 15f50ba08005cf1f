/*
 * Holds one attribute: an id, a byte-array value and optional ttl, flags and oid. The two-argument
 * constructor leaves ttl at -1, flags at 0 and oid null. The getters return the stored references,
 * so the array from getValue is the one the constructor received.
 */
package com.ca.siteminder.sdk.agentapi;

import java.io.UnsupportedEncodingException;

public class SmAttribute
    implements SmAgentApiAttributeConstants
{
    /**
     * -1 remains only if the stored id itself is -1, since both constructors assign the id.
     */
    private int     m_id = -1;
    private int     m_ttl  = -1;
    private int     m_flags = 0;
    private String  m_oid = null;
    private byte[]  m_value = null;

    public SmAttribute( int id, byte[] value )
    {
        m_id = id;
        m_value = value;
    }

    public SmAttribute( int id, int ttl, int flags, String oid, byte[] value )
    {
        m_id = id;
        m_ttl = ttl;
        m_flags = flags;
        m_oid = oid;
        m_value = value;
    }

    public int getId()
    {
        return m_id;
    }

    public int getTtl()
    {
        return m_ttl;            
    }

    public int getFlags()
    {
        return m_flags;
    }

    public String getOid()
    {
        return m_oid;
    }

    public byte[] getValue()
    {
        return m_value;
    }

    /**
     * Renders the id and the value decoded as UTF-8. Invalid byte sequences become replacement
     * characters. A null value makes the String constructor throw NullPointerException.
     */
    public String toString()
    {
        StringBuffer s_buffer = new StringBuffer();
        
        s_buffer.append("id: ");
        s_buffer.append(m_id);
        s_buffer.append(", value: ");
        try {
            s_buffer.append(new String(m_value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            s_buffer.append("errorEncoding");
        }
        
        return s_buffer.toString();
    }
}
