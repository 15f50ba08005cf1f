/*
 * Declares the access-control operations an agent calls, each taking plain value objects for the
 * user agent, resource context, realm and session, and returning a result object. Results and
 * inputs connect by type: an isProtected result can carry a realm definition, and authentication
 * results can carry a session definition, which are the types later operations accept as input.
 * Every operation declares the access-control exception and the not-initialized exception.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;

/**
 * The SmAgentApiAccessControl interface provides access control API 
 * methods enabling agent middleware use of the Policy Server.
 * 
 * @see com.ca.siteminder.sdk.agentapi.accesscontrol.SmAgentApiAccessControlException
 */
public interface SmAgentApiAccessControl 
{
    /**
     * The returned result may hold an SmRealmDef, the same type that login, validate, authorize
     * and audit accept as input.
     */
    SmResourceProtectionResult isProtected(
            String objectClass, 
            SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef) 
           throws SmAgentApiAccessControlException, 
                  SmAgentApiConnectionException,
                  SmAgentApiNotInitializedException;
    
    /**
     * Returns an SmAuthenticationResult, which may hold a session definition and a flag marking
     * that the call was not completed.
     */
    SmAuthenticationResult login(
            String userIdentity,
            SmUserAgentDef userAgent,
            SmResourceContextDef resourceContext,
            SmRealmDef realmDef,
            SmUserCredentials userCredentials,
            int aznRequestorBuffer) 
            throws SmAgentApiAccessControlException, 
                   SmAgentApiConnectionException,
                   SmAgentApiNotInitializedException;

    /**
     * Takes the same inputs as login, plus an SmSessionDef.
     */
    SmAuthenticationResult loginEx(
            String userIdentity, 
            SmUserAgentDef userAgent,
            SmResourceContextDef resourceContext,
            SmRealmDef realmDef,
            SmUserCredentials userCredentials,
            SmSessionDef sessionDef,
            int aznRequestorBuffer) 
            throws SmAgentApiAccessControlException, 
                   SmAgentApiConnectionException,
                   SmAgentApiNotInitializedException;
    
    /**
     * Takes an existing session definition instead of user credentials, and returns the same
     * result type as login.
     */
    SmAuthenticationResult validate(
            String objectClass, 
            SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContextDef,
            SmRealmDef realmDef,
            SmSessionDef sessionDef) 
            throws SmAgentApiAccessControlException, 
                   SmAgentApiConnectionException, 
                   SmAgentApiNotInitializedException;
    
    /**
     * SmAuthorizationResult extends SmAuthenticationResult, so callers also get its session
     * definition and call-not-completed flag.
     */
    SmAuthorizationResult authorize(
            String userIdentity, 
            SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContext,
            SmRealmDef realmDef,
            SmSessionDef sessionDef,
            int attributeList) 
            throws SmAgentApiAccessControlException, 
                   SmAgentApiConnectionException,
                   SmAgentApiNotInitializedException;

    /**
     * Adds two variable strings as input, and the result exposes resolved and unresolved variable
     * strings.
     */
    SmAuthorizationResult authorize(
            String userIdentity, 
            SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContext,
            SmRealmDef realmDef,
            SmSessionDef sessionDef,
            int attributeList,
            String requestContextVariables,
            String queryStringVariables) 
            throws SmAgentApiAccessControlException, 
                   SmAgentApiConnectionException,
                   SmAgentApiNotInitializedException;
    
    /**
     * The only operation here that does not declare SmAgentApiConnectionException, and it returns
     * the base SmAgentApiResult.
     */
    SmAgentApiResult logout(
            String userIdentity,
            SmUserAgentDef userAgentDef,
            SmSessionDef sessionDef,
            int reason) 
            throws SmAgentApiAccessControlException,
                   SmAgentApiNotInitializedException;

    /**
     * The returned SmAuditResult may carry a session definition.
     */
    SmAuditResult audit(
            String userIdentity, 
            SmUserAgentDef userAgentDef,
            SmResourceContextDef resourceContext,
            SmRealmDef realmDef,
            SmSessionDef sessionDef) 
            throws SmAgentApiAccessControlException, 
                   SmAgentApiConnectionException,
                   SmAgentApiNotInitializedException;
}
