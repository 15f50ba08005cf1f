package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * The SmResourceProtectionResult class represents the result of 
 * an isProtected call.
 * 
 */
public class SmResourceProtectionResult extends SmAgentApiResult 
{
    /**
     * Null unless a realm-taking constructor is used. Callers must check for null before passing
     * it on.
     */
    private SmRealmDef m_realmDef = null;
    
    /**
     * Constructor for result of resource protection.
     * 
     * @param p_result
     *            True for successful result
     */
    public SmResourceProtectionResult(boolean p_result) 
    {
        // Result flag only, so getRealmDef returns null.
        super(p_result);
    }
    
    /**
     * Constructor for result of resource protection.
     * 
     * @param p_result
     *            True for successful result
     * @param p_messages
     *            Messages
     */
    public SmResourceProtectionResult(boolean p_result, List p_messages) 
    {
        super(p_result, p_messages);
    }

    /**
     * Constructor for result of resource protection.
     * 
     * @param p_result
     *            True for successful result
     * @param p_messages
     *            Messages
     * @param p_errorCode
     *            Error code
     */
    public SmResourceProtectionResult(boolean p_result, List p_messages, int p_errorCode) 
    {
        // Error code but no realm.
        super(p_result, p_messages, p_errorCode);
    }
    
    /**
     * Constructor for result of resource protection.
     * 
     * @param p_result
     *            True for successful result
     * @param p_messages
     *            Messages
     * @param p_errorCode
     *            Error code
     * @param p_realmDef
     *            Realm definition
     */
    public SmResourceProtectionResult(boolean p_result, List p_messages, int p_errorCode, SmRealmDef p_realmDef) 
    {
        // Result, messages, error code and realm in one call.
        super(p_result, p_messages, p_errorCode);
        
        // Stored by reference; the realm object's fields are final in practice since it has no
        // setters.
        m_realmDef = p_realmDef;
    }

    /**
     * Constructor for result of resource protection.
     * 
     * @param p_result 
     *            True for successful result
     * @param p_messages 
     *            Message
     * @param p_realmDef 
     *            Realm definition
     */
    public SmResourceProtectionResult(boolean p_result, List p_messages, SmRealmDef p_realmDef)
    {
        // No error code is passed, so the superclass default applies.
        super(p_result, p_messages);
        
        m_realmDef = p_realmDef;
    }
    
    /**
     * Constructor for result of resource protection.
     * 
     * @param p_result
     *            True for successful result
     * @param p_realmDef
     *            Realm definition
     */
    public SmResourceProtectionResult(boolean p_result, SmRealmDef p_realmDef)
    {
        // No messages are passed; the superclass decides what the messages list holds.
        super(p_result);
        
        m_realmDef = p_realmDef;
    }
    
    /**
     * Get realm definition.
     * 
     * @return Realm definition
     */
    public SmRealmDef getRealmDef()
    {
        // Null unless a realm-taking constructor was used.
        return m_realmDef;
    }
    
}
