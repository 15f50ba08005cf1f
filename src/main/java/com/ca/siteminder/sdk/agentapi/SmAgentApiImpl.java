/*
 * Provides one entry point over a policy-server connection. Either init overload opens a
 * connection and gives that same object to four component objects: access control, session
 * management, management and services. Each public call checks that the component it needs is set,
 * then passes its arguments through unchanged and returns that component's result. Until an init
 * succeeds, the components are null and each call throws its category's exception with FAILURE and
 * a message from a resource bundle. close() releases the connection and isConnected() reports
 * whether it is still usable.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAgentApiAccessControl;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAgentApiAccessControlException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAgentApiAccessControlImpl;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuditResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthenticationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthorizationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceProtectionResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserCredentials;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagement;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementImpl;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementResult;
import com.ca.siteminder.sdk.agentapi.management.SmManagementContextDef;
import com.ca.siteminder.sdk.agentapi.management.SmTokenDescriptor;
import com.ca.siteminder.sdk.agentapi.resources.SmAccessControlMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmSessionManagementMessages;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServices;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesException;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesImpl;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesResult;
import com.ca.siteminder.sdk.agentapi.services.SmTunnelServiceRequest;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagement;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementException;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementImpl;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementResult;
import com.talbevel.util.Fips140Mode;

import java.util.List;
import java.util.ResourceBundle;

/**
 * FAILURE, the reason code used in every not-initialized exception below, comes from an
 * implemented interface.
 */
public class SmAgentApiImpl 
    implements SmAgentApi, SmAgentApiConstants
{
    /**
     * Passed to Util.display as the source tag of this class's log lines.
     */
    private static final String CLASS_NAME = "SmAgentApiImpl";
    private static final String MESSAGES_ACCESSCONTROL = SmAccessControlMessages.getName();
    private static final String MESSAGES_SESSION    = SmSessionManagementMessages.getName();
    private static final String MESSAGES_MANAGEMENT = SmManagementMessages.getName();
    private static final String MESSAGES_SERVICES   = SmServicesMessages.getName();
    /**
     * All four bundles are loaded once, when the class is initialized. ResourceBundle.getBundle
     * throws MissingResourceException if a name does not resolve, and that makes loading this
     * class fail. Each bundle supplies the text for one category's not-initialized check.
     */
    private static ResourceBundle c_accessControlrb  = ResourceBundle.getBundle(MESSAGES_ACCESSCONTROL);
    private static ResourceBundle c_sessionMgmtrb   = ResourceBundle.getBundle(MESSAGES_SESSION);
    private static ResourceBundle c_managementrb    = ResourceBundle.getBundle(MESSAGES_MANAGEMENT);
    private static ResourceBundle c_servicesrb      = ResourceBundle.getBundle(MESSAGES_SERVICES);
    
    /**
     * This one connection is shared by all four components. It is null before init and again after
     * close().
     */
    private SmAgentApiConnection m_connection = null;
    /**
     * The four component fields stay null until an init gets past getConnection. close() does not
     * reset them.
     */
    private SmAgentApiAccessControl m_accessControlObj = null;
    private SmAgentApiSessionManagement m_sessionMgmtObj = null;
    private SmAgentApiManagement m_managementObj = null;
    private SmAgentApiServices m_servicesObj = null;

    /**
     * Does no work. One of the init overloads must run before any delegating call succeeds.
     */
    public SmAgentApiImpl()
    {
    }

    public void init( String configFile ) 
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException 
    {
        // If getConnection throws, the fields below keep their earlier values. On a first call
        // they stay null, so later calls still report the API as not initialized.
        m_connection = SmAgentApiConnection.getConnection( configFile );
        // The message is built only when logging is on.
        if( Util.isLogEnabled() )
        {    
            Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "init", "Initialized with connection hostname = " + m_connection.getHostName()); 
        }    

        // initialize the managers
        m_accessControlObj = new SmAgentApiAccessControlImpl(m_connection);
        // All components receive the same connection object. On a repeated init, new components
        // and a new connection replace the old ones, and this method does not close the earlier
        // connection.
        m_sessionMgmtObj   = new SmAgentApiSessionManagementImpl(m_connection);
        m_managementObj    = new SmAgentApiManagementImpl(m_connection);
        m_servicesObj      = new SmAgentApiServicesImpl(m_connection);
    }

    /**
     * Does the same as the file-based init, but first settles the cryptographic operation mode
     * from the definition.
     */
    public void init( SmInitDef initDef )
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
        // The mode object is written only while isUnset() is true. The first init to reach this
        // point therefore decides the mode, and a later init with another getCryptoOpMode value
        // leaves it unchanged.
        Fips140Mode f = Fips140Mode.getFips140ModeObject();

        // a crypto mode of 0 in the init definition means the setting is resolved from the environment
        if ( f.isUnset() ) {
            // Example: a definition returning 0 takes Util.resolveSetting(); one returning any
            // other value has that value stored as it is.
            if ( 0 == initDef.getCryptoOpMode() )
                f.setMode(Util.resolveSetting());
            else
                f.setMode(initDef.getCryptoOpMode());
        }

        // The connection is opened only after the mode step, so it is created with the mode
        // already decided.
        m_connection = SmAgentApiConnection.getConnection( initDef );
        if( Util.isLogEnabled() )
        {    
            Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "init", "Initialized with connection hostname = " + m_connection.getHostName()); 
        }    

        // initialize the managers
        m_accessControlObj = new SmAgentApiAccessControlImpl(m_connection);
        m_sessionMgmtObj   = new SmAgentApiSessionManagementImpl(m_connection);
        m_managementObj    = new SmAgentApiManagementImpl(m_connection);
        m_servicesObj      = new SmAgentApiServicesImpl(m_connection);
    }

    /**
     * Releases the connection but leaves the component objects in place.
     */
    public void close() 
    {
        if( m_connection != null )
        {
            m_connection.close();
            // Clearing the field makes isConnected() return false and turns a repeated close()
            // into a no-op.
            m_connection = null;
        }
    }

    /**
     * Returns false before init, after close(), and whenever the connection itself reports that it
     * is closed.
     */
    public boolean isConnected()
    {
        boolean b_Return;

        if( m_connection == null )
        {
            b_Return = false; 
        }   
        else
        {
            // The connection's own closed state decides the result, so this can turn false without
            // close() being called here.
            b_Return = m_connection.isClosed() ? false : true;
        }

        return b_Return;
    }    

    /**
     * Closes the connection when the object is reclaimed. The JVM does not guarantee when, or
     * whether, finalize runs, so explicit close() calls come first.
     */
    protected void finalize() 
    {
        close();
    }

    /**
     * Returns the file name of the connection's host configuration.
     */
    public String getHostConfigFile() 
    {
        String s_hostConfigFile = null;

        try {
            // Any exception is swallowed and the method returns null. This includes the
            // NullPointerException raised before init, when m_connection is null, and the one
            // raised when getHostConfigFile() returns null.
            s_hostConfigFile = m_connection.getHostConfigFile().getFilename();
        } catch (Exception e) { }

        return s_hostConfigFile;
    }

    /**
     * This and the access-control methods below share one pattern: check the component, then
     * delegate with identical arguments.
     */
    public SmResourceProtectionResult isProtected(
        String resourcename, SmUserAgentDef useragent, 
        SmResourceContextDef resourceContext) 
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // The check tests only the component field, not the connection. It throws the
        // access-control exception rather than the declared SmAgentApiNotInitializedException.
        // Because close() leaves the field set, the check passes after close().
        if( m_accessControlObj == null )
            throw new SmAgentApiAccessControlException(FAILURE, c_accessControlrb.getString("M_UNINITIALIZED_ACCESSCONTROL") );

        return m_accessControlObj.isProtected( resourcename, useragent, resourceContext );
    }

    /**
     * The timeout is passed unchanged and is interpreted by the access-control component.
     */
    public SmAuthenticationResult login(
        String agentName, SmUserAgentDef useragent, SmResourceContextDef resourceContext,
        SmRealmDef realmdef, SmUserCredentials userCredentials, int timeout ) 
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
            throw new SmAgentApiAccessControlException(FAILURE, c_accessControlrb.getString("M_UNINITIALIZED_ACCESSCONTROL") );

        return m_accessControlObj.login( agentName, useragent, resourceContext, realmdef, userCredentials, timeout );
    }

    /**
     * Same as login, but also passes the caller's session definition.
     */
    public SmAuthenticationResult loginEx(
        String agentName, SmUserAgentDef useragent, SmResourceContextDef resourceContext,
        SmRealmDef realmdef, SmUserCredentials userCredentials, SmSessionDef sessionDef, int timeout ) 
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
            throw new SmAgentApiAccessControlException(FAILURE, c_accessControlrb.getString("M_UNINITIALIZED_ACCESSCONTROL") );

        return m_accessControlObj.loginEx( agentName, useragent, resourceContext, realmdef, userCredentials, sessionDef, timeout );
    }

    /**
     * Takes an existing session definition and, unlike login, no timeout.
     */
    public SmAuthenticationResult validate(
        String agentName, SmUserAgentDef useragent, SmResourceContextDef resourceContext,
        SmRealmDef realmdef, SmSessionDef sessionDef )
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
            throw new SmAgentApiAccessControlException(FAILURE, c_accessControlrb.getString("M_UNINITIALIZED_ACCESSCONTROL") );

        return m_accessControlObj.validate( agentName, useragent, resourceContext, realmdef, sessionDef );
    }

    public SmAuthorizationResult authorize(
        String agentName, SmUserAgentDef useragent, SmResourceContextDef resourceContext,
        SmRealmDef realmdef, SmSessionDef sessionDef, int timeout )
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
            throw new SmAgentApiAccessControlException(FAILURE, c_accessControlrb.getString("M_UNINITIALIZED_ACCESSCONTROL") );

        return m_accessControlObj.authorize( agentName, useragent, resourceContext, realmdef, sessionDef, timeout );
    }

    /**
     * This overload adds an action and resource data, both forwarded unchanged.
     */
    public SmAuthorizationResult authorize(
        String agentName, SmUserAgentDef useragent, SmResourceContextDef resourceContext,
        SmRealmDef realmdef, SmSessionDef sessionDef, int timeout,
        String action, String resourceData )
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
            throw new SmAgentApiAccessControlException(FAILURE, c_accessControlrb.getString("M_UNINITIALIZED_ACCESSCONTROL") );

        return m_accessControlObj.authorize( agentName, useragent, resourceContext, realmdef, sessionDef, timeout, action, resourceData);
    }

    /**
     * Unlike the other access-control calls, this one does not declare
     * SmAgentApiConnectionException.
     */
    public SmAgentApiResult logout(
        String agentName, SmUserAgentDef useragent, 
        SmSessionDef sessionDef, int timeout )
        throws SmAgentApiAccessControlException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
            throw new SmAgentApiAccessControlException(FAILURE, c_accessControlrb.getString("M_UNINITIALIZED_ACCESSCONTROL") );

        return m_accessControlObj.logout( agentName, useragent, sessionDef, timeout );
    }

    public SmAuditResult audit(
        String agentName, SmUserAgentDef useragent, SmResourceContextDef resourceContext,
        SmRealmDef realmdef, SmSessionDef sessionDef )
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_accessControlObj == null )
            throw new SmAgentApiAccessControlException(FAILURE, c_accessControlrb.getString("M_UNINITIALIZED_ACCESSCONTROL") );

        return m_accessControlObj.audit( agentName, useragent, resourceContext, realmdef, sessionDef );
    }

    /**
     * This and the two methods after it forward the caller's List as it is. Its contents are
     * interpreted by the session-management component.
     */
    public SmAgentApiSessionManagementResult getSessionVariables(
        String agentName, String authObject, SmResourceContextDef resourceContext, List variables )
        throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        // Throws the session-management exception, with text taken from the session bundle.
        if( m_sessionMgmtObj == null )
            throw new SmAgentApiSessionManagementException(FAILURE, c_sessionMgmtrb.getString("M_UNINITIALIZED_SESSION") );

        return m_sessionMgmtObj.getSessionVariables( agentName, authObject, resourceContext, variables );
    }
    
    public SmAgentApiSessionManagementResult setSessionVariables(
        String agentName, String authObject, SmResourceContextDef resourceContext, List variables )
        throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_sessionMgmtObj == null )
            throw new SmAgentApiSessionManagementException(FAILURE, c_sessionMgmtrb.getString("M_UNINITIALIZED_SESSION") );

        return m_sessionMgmtObj.setSessionVariables( agentName, authObject, resourceContext,  variables );
    }

    public SmAgentApiSessionManagementResult delSessionVariables( 
        String agentName, String authObject, SmResourceContextDef resourceContext, List variables )
        throws SmAgentApiSessionManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_sessionMgmtObj == null )
            throw new SmAgentApiSessionManagementException(FAILURE, c_sessionMgmtrb.getString("M_UNINITIALIZED_SESSION") );

        return m_sessionMgmtObj.delSessionVariables( agentName, authObject, resourceContext, variables );
    }

    /**
     * This and the three methods below use the management component and its bundle for the
     * not-initialized message.
     */
    public SmAgentApiManagementResult doManagement(SmManagementContextDef context) 
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_managementObj == null )
            throw new SmAgentApiManagementException(FAILURE, c_managementrb.getString("M_UNINITIALIZED_MANAGEMENT") );

        return m_managementObj.doManagement(context);
    }
    
    public SmAgentApiManagementResult updateAttributes( 
        String agentName, SmUserAgentDef useragent, SmResourceContextDef resourceContext,
        SmRealmDef realmdef, SmSessionDef sessionDef, List attributes) 
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_managementObj == null )
            throw new SmAgentApiManagementException(FAILURE, c_managementrb.getString("M_UNINITIALIZED_MANAGEMENT") );

        return m_managementObj.updateAttributes( agentName, useragent, resourceContext, realmdef, sessionDef, attributes );
    }

    public SmAgentApiManagementResult getAgentConfig( String configID )
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_managementObj == null )
            throw new SmAgentApiManagementException(FAILURE, c_managementrb.getString("M_UNINITIALIZED_MANAGEMENT") );

        return m_managementObj.getAgentConfig(configID);
    }

    public SmAgentApiManagementResult getHostConfig( String hostID )
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_managementObj == null )
            throw new SmAgentApiManagementException(FAILURE, c_managementrb.getString("M_UNINITIALIZED_MANAGEMENT") );

        return m_managementObj.getHostConfig(hostID);
    }

    /**
     * The token is produced by the management component, and SmCryptoProviderException from it
     * reaches the caller.
     */
    public String createSSOToken( SmSessionDef sessionDef, List attributes )
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException, SmCryptoProviderException
    {
        if( m_servicesObj == null )
            throw new SmAgentApiManagementException(FAILURE, c_managementrb.getString("M_UNINITIALIZED_MANAGEMENT") );

        return m_managementObj.createSSOToken(sessionDef, attributes);
    }
    
    /**
     * When includeAttributes is true, the management component is asked to return attributes in
     * the descriptor along with the decoded token.
     */
    public SmTokenDescriptor decodeSSOToken( String token, boolean includeAttributes )
        throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException, SmCryptoProviderException
    {
        if( m_servicesObj == null )
            throw new SmAgentApiManagementException(FAILURE, c_managementrb.getString("M_UNINITIALIZED_MANAGEMENT") );

        return m_managementObj.decodeSSOToken(token, includeAttributes);
    }

    /**
     * This and the following services methods report the not-initialized state with the services
     * bundle's message.
     */
    public int getTunnelBufferSize() 
        throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_servicesObj == null )
            throw new SmAgentApiServicesException(FAILURE, c_servicesrb.getString("M_UNINITIALIZED_SERVICES") );

        return m_servicesObj.getTunnelBufferSize();
    }

    public int getMaxTunnelBufferSize() 
        throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
        if( m_servicesObj == null )
            throw new SmAgentApiServicesException(FAILURE, c_servicesrb.getString("M_UNINITIALIZED_SERVICES") );

        return m_servicesObj.getMaxTunnelBufferSize();
    }

    /**
     * The request object is forwarded unchanged together with agent, user-agent and resource
     * context.
     */
    public SmAgentApiServicesResult tunnel(
        String agentName, SmUserAgentDef useragent, SmResourceContextDef resourceContext,
        SmTunnelServiceRequest request)
        throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {

        if( m_servicesObj == null )
            throw new SmAgentApiServicesException(FAILURE, c_servicesrb.getString("M_UNINITIALIZED_SERVICES") );

        return m_servicesObj.tunnel( agentName, useragent, resourceContext, request );
    }
}
