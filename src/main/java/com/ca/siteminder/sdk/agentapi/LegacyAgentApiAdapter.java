/*
 * Converts calls made through a legacy agent interface, which uses mutable legacy structures and
 * int status codes, into calls on a newer agent API handle. The init methods first turn the legacy
 * InitDef into an SmInitDef through create, which groups servers into clusters by sequence number
 * and takes the largest connection settings. They then build and initialize an implementation and
 * keep it as the only instance state. Most later calls follow one pattern: return NOCONNECTION
 * while no handle is held, return an INVALID_ code for a missing argument, copy legacy fields into
 * new definition objects, call the handle, and write the results back through fillLegacySessionDef
 * and fillLegacyAttributesFromResponse. API exceptions are logged and become FAILURE, and unInit
 * closes the handle and clears it.
 */
package com.ca.siteminder.sdk.agentapi;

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
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementResult;
import com.ca.siteminder.sdk.agentapi.management.SmManagementContextDef;
import com.ca.siteminder.sdk.agentapi.management.SmTokenDescriptor;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesResult;
import com.ca.siteminder.sdk.agentapi.services.SmTunnelServiceRequest;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementResult;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliBuffer;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import talbevel.siteminder.javaagent.Attribute;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.BinaryBuffer;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ManagementContextDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.ServerDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.TokenDescriptor;
import talbevel.siteminder.javaagent.TunnelServiceRequest;
import talbevel.siteminder.javaagent.UserCredentials;

/**
 * LegacyAgentApiAdapter implements the LegacyAgentApi interface on top of the SmAgentApi.
 * <p/>
 * makeCertificateHash(BinaryBuffer, BinaryBuffer) does not need the SmAgentApi and may be called before init().
 */
public class LegacyAgentApiAdapter implements LegacyAgentApi, SmAgentApiConstants {
    /**
     * Handle to the new SmAgentApi.
     */
    private SmAgentApi m_smAgentApiHandle = null;

    /**
     * Class name used in log prints.
     */
    private static final String CLASS_NAME = "LegacyAgentApiAdapter";

    /**
     * Constructor. Does nothing.
     */
    public LegacyAgentApiAdapter() {
    }

    /**
     * Utility method that converts a legacy InitDef object without server config to a new SmInitDef object.
     * <p/>
     * This processing is also done in {@link LegacyAgentApiAdapter#init(InitDef)}
     * and {@link LegacyAgentApiAdapter#init(InitDef, String)}.
     *
     * @param smInitDef        The legacy agent api init def.
     * @return The converted (or newly created) SmInitDef object.
     */
    public static SmInitDef create(InitDef smInitDef) throws SmAgentApiNotInitializedException, SmAgentApiConnectionException {
        // Starts as null so that, if the catch below is ever entered, the method returns null
        // instead of a half-built value.
        SmInitDef initDef = null;

        try {
            // Passes a null file name, so the two-argument create skips loading a host
            // configuration file and the SmInitDef gets a null config.
            initDef = create(smInitDef, null);
        }
        catch(SmConfigException sce) {} //can never reach here since config file name is null

        // This is null when smInitDef was null, because the delegate returns null for a null
        // legacy definition.
        return initDef;
    }

    /**
     * Utility method that converts a legacy InitDef object with or without server config to a new SmInitDef object.
     *
     * @param  smInitDef        The legacy agent api init def.
     * @param  initFile         Host config file to be used to init the new SmAgentApi.
     * @return The converted (or newly created) SmInitDef object.
     * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException throws if unable to get an instance of SmConfigFile
     */
    public static SmInitDef create(InitDef smInitDef, String initFile) throws SmAgentApiNotInitializedException, SmAgentApiConnectionException, SmConfigException {
        // A null legacy definition yields null rather than an exception, so callers that
        // dereference the result must check the argument first, as init does.
        if (smInitDef == null) {
            return null;
        }

        SmConfigFile config = null;

        // The host name and shared secret are copied unchanged into the new definition.
        String hostName = smInitDef.getHostName();
        String sharedSecret = smInitDef.getSharedSecret();

        // The failover flag is used twice: it is passed through unchanged, and it chooses the
        // default threshold just below.
        boolean isFailOverOn = smInitDef.isFailOver();

        // A negative threshold is replaced by a default that depends on the failover flag. For
        // example, -1 with failover on becomes 1, and -1 with failover off becomes 0, while zero
        // and positive values pass through as given.
        int failOverThreshold = smInitDef.failOverThreshold();

        // Only negative values are rewritten. A threshold of 0 with failover on stays 0.
        if (failOverThreshold < 0) {
            if (isFailOverOn) {
                failOverThreshold = 1;
            }
            else {
                failOverThreshold = 0;
            }
        }

        // Holds one List per cluster, and each inner List holds "address:port" strings. Position i
        // is meant for servers whose clusterSeq is i + 1.
        List clusterList = new ArrayList();

        // These four values start at zero and only grow. Each ends as the largest value seen among
        // the non-null servers, so zero or negative per-server values leave it at zero.
        int connectionMax = 0;
        int connectionMin = 0;
        int connectionStep = 0;
        int timeout = 0;

        // This may be null. That case is handled below by building an SmInitDef with an empty
        // cluster list, which init then rejects.
        List serverList = smInitDef.getServers();

        // The configuration file is loaded only when a name is given. Otherwise config stays null
        // and goes to the SmInitDef constructor as null.
        if( initFile != null ) {
            try {
                // getInstance is called before any server is processed, so a bad file name stops
                // the conversion before any cluster work is done.
                config = SmConfigFile.getInstance(initFile);
            }
            catch (SmConfigException e) {
                // Failure to load the file is logged as a warning and then rethrown, so no
                // SmInitDef is returned and init treats the exception as a failed initialization.
                Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "create",
                             "Unable to retrieve host configuration file... shared secret rollover will not work");
                throw e;
            }
        }

        // A missing server list is not an error at this point; only an informational message is
        // logged.
        if (serverList == null) {
            Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "create", "InitDef no servers found, proceeding");
        }
        else {
            // The trace message is built only when logging is enabled, which avoids the string
            // concatenation otherwise.
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "create", "InitDef: hostname = " + hostName
                                                      + ", totalServers = " + serverList.size());
            }

            //initializing empty work clusters
            for (int i=0; i< serverList.size(); i++ ) {
                // The first pass prepares one empty cluster for each non-null server, so
                // clusterSeq values from 1 to that count map straight to a list. For example,
                // three servers with sequences 1, 1 and 2 produce three lists, and after the
                // second pass the third list is still empty.
                if (serverList.get(i) != null) {
                    clusterList.add(new ArrayList());
                }
            }

            // The second pass places each server into its cluster in list order, so servers keep
            // their original relative order within a cluster.
            for (int j = 0; j < serverList.size(); j ++) {
                ServerDef serverDef = (ServerDef) serverList.get(j);
                // Null entries are skipped with a warning. The first pass gave them no cluster
                // slot either, so they do not affect the cluster count.
                if (serverDef == null) {
                    Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "create", "Null ServerDef in InitDef, ignoring");
                }
                else {
                    // Server details are logged only at trace level and only when logging is
                    // enabled.
                    if (Util.isLogEnabled()) {
                        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "create", "Processing server " +
                                                              serverDef.serverIpAddress +
                                                              ", clusterSeq = " +
                                                              serverDef.clusterSeq +
                                                              ", acct port " +
                                                              serverDef.accountingPort +
                                                              ", auth port = " +
                                                              serverDef.authenticationPort +
                                                              ", az port = " +
                                                              serverDef.authorizationPort);
                    }

                    List  currentCluster = null;
                    // The index is zero-based while clusterSeq counts from 1.
                    int clusterIndex = 0; //servers without a cluster sequence go to the first cluster
                    // A clusterSeq of 0 or less goes to index 0, and a sequence of 3 goes to index
                    // 2.
                    if( serverDef.clusterSeq > 0 ) {
                        clusterIndex = serverDef.clusterSeq - 1;
                    }

                    // An index past the prepared lists gets a fresh list at the end instead. For
                    // example, with two non-null servers a sequence of 5 gives index 4, which is
                    // not below 2, so a new list is appended at position 2, not 4. Each further
                    // server with that sequence gets another new list until the outer list has
                    // grown past index 4.
                    if (clusterIndex < clusterList.size()) {
                        currentCluster = (List)clusterList.get(clusterIndex);
                    }
                    else {
                        Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "create",
                                     "Error attempting to get cluster at clusterIndex=" + clusterIndex +
                                     ", clusters.size=" + clusterList.size() + ". Add new cluster to the end of array");
                        // The new list is added to clusterList before the server is added to it,
                        // so both paths below treat currentCluster the same way.
                        currentCluster = new ArrayList();
                        clusterList.add(currentCluster);
                    }

                    // Only one port is kept per server, and it is chosen by the priority rule in
                    // selectPort.
                    int port = selectPort(serverDef);

                    // The entry is the cleaned address followed by a colon and the chosen port.
                    // This string is the only form in which the server reaches SmInitDef.
                    String currentServer = Util.cleanIPv6Address(serverDef.serverIpAddress) + ":" + port;
                    currentCluster.add(currentServer);

                    // Takes the maximum across servers. For example, servers with connectionMax 10
                    // and 20 give 20 no matter which comes first.
                    if(connectionMax < serverDef.connectionMax){
                        connectionMax = serverDef.connectionMax;
                    }

                    if(connectionMin < serverDef.connectionMin){
                        connectionMin = serverDef.connectionMin;
                    }

                    if(connectionStep < serverDef.connectionStep){
                        connectionStep = serverDef.connectionStep;
                    }

                    // The timeout uses the same rule: the largest per-server timeout wins.
                    if(timeout < serverDef.timeout){
                        timeout = serverDef.timeout;
                    }
                }
            }
        }

        // The clusters, the aggregated connection settings and the failover values go in together.
        // The last constructor argument is passed as null.
        SmInitDef initDefNew = new SmInitDef(config,
                                             clusterList,
                                             hostName,
                                             sharedSecret,
                                             connectionMax,
                                             connectionMin,
                                             connectionStep,
                                             timeout,
                                             isFailOverOn,
                                             failOverThreshold,
                                             null);

        // The crypto operation mode is copied after construction because the constructor call
        // above takes no such value.
        initDefNew.setCryptoOpMode(smInitDef.getCryptoOpMode());

        return initDefNew;
    }

    /**
     * Utility method to select the port number in a legacy ServerDef.
     * @param serverDef the server def
     * @return the port number
     */
    private static int selectPort(ServerDef serverDef ) {
        // The first positive port wins, checked in order: accounting, then authentication, then
        // authorization, then SmInitDef.DEFAULT_POLICY_SERVER_PORT. For example, accounting 0,
        // authentication 200 and authorization 300 yield 200, and all three at 0 or below yield
        // the default.
        if (serverDef.accountingPort > 0) {
            return serverDef.accountingPort;
        }
        else if (serverDef.authenticationPort > 0) {
            return serverDef.authenticationPort;
        }
        else if (serverDef.authorizationPort > 0) {
            return serverDef.authorizationPort;
        }
        else
            return SmInitDef.DEFAULT_POLICY_SERVER_PORT; //default port
    }

    /**
     * Initialize SiteMinder access control using the InitDef object.
     */
    public int init(InitDef smInitDef) {
        // A null file name means no host configuration file is loaded, so the file-loading failure
        // in create cannot occur on this path.
        return init(smInitDef, null);
    }

    /**
     * Initialize SiteMinder access control using the InitDef object and host config file.
     */
    public int init(InitDef smInitDef, String initFile) {
        // A null definition is rejected before any conversion, which also keeps the create call
        // below from returning null.
        if(smInitDef == null) {
            return FAILURE;
        }

        // The status starts as FAILURE and is set to SUCCESS only after the handle has been
        // stored.
        int status = FAILURE;

        try {

            // Conversion errors, including a host file that cannot be loaded, arrive here as
            // exceptions and are handled by the catch below.
            SmInitDef initDef = create(smInitDef, initFile);

            // At least one cluster is required. For example, a null server list, or a list holding
            // only null entries, leaves clusterList empty and init returns FAILURE without
            // creating an implementation.
            if (initDef.getClusters() == null || initDef.getClusters().size() == 0) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "init",
                             "Can't initialized with null or empty clusters list");
                return FAILURE;
            }

            // The handle is assigned only after init() succeeds. If init throws, the handle keeps
            // its previous value and status stays -1.
            SmAgentApiImpl api = new SmAgentApiImpl();
            api.init(initDef);
            m_smAgentApiHandle = api;

            // This line is reached only after api.init returned normally and m_smAgentApiHandle
            // was set.
            status = SUCCESS;
        }
        catch(SmAgentApiException e) {
            // The error is logged only when logging is enabled. The exception is not rethrown, so
            // the caller sees only the FAILURE status.
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "init", "Init failed: " + e);
            }
        }

        return status;
    }

    /**
     * Uninitialize the agent api and free up all allocated resources.
     */
    public int unInit() {
        // Calling unInit without a successful init, or calling it twice, returns NOCONNECTION.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        try {
            // Any SmAgentApiException from close is turned into FAILURE.
            m_smAgentApiHandle.close();
        }
        catch(SmAgentApiException e) {
            return FAILURE;
        }
        finally {
            // The handle is cleared whether close succeeds or fails. After any unInit, every call
            // that checks the handle returns NOCONNECTION until init succeeds again.
            m_smAgentApiHandle = null;
        }

        return SUCCESS;
    }

    /**
     * Check if the resource is protected by the policy server.
     */
    public int isProtected(String userAgentIPAddress, ResourceContextDef resource, RealmDef realm) {
        // Delegates with a null transaction id.
        return isProtectedEx(userAgentIPAddress, resource, realm, null);
    }

    /**
     * This method verifies if a resource is protected.
     */
    public int isProtectedEx(String userAgentIPAddress, ResourceContextDef resource, RealmDef realm, String tid) {
        // The checks run in a fixed order, which decides the code when several things are wrong:
        // handle, then resource, then realm, then IP address.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(resource == null) {
            return INVALID_RESCTXDEF;
        }

        if(realm == null) {
            return INVALID_REALMDEF;
        }

        // A missing IP address gives plain FAILURE rather than an INVALID_ code.
        if(userAgentIPAddress == null) {
            return FAILURE;
        }

        try {
            // The legacy IP string is wrapped as the user agent definition.
            SmUserAgentDef smUserAgentDef = new SmUserAgentDef(userAgentIPAddress);
            // Only the agent, server, resource and action fields of the legacy resource are
            // carried across.
            SmResourceContextDef smResourceDef = new SmResourceContextDef(resource.agent, resource.server, resource.resource, resource.action);

            // The realm argument is not sent to the server. Here it is purely an output, filled
            // from the result below.
            SmResourceProtectionResult result = m_smAgentApiHandle.isProtected(tid, smUserAgentDef, smResourceDef);

            if(result == null)  {
                return FAILURE;
            }

            // A result that carries no realm definition is treated as FAILURE, even if it reports
            // success.
            SmRealmDef smRealmDef = result.getRealmDef();

            if(smRealmDef == null) {
                return FAILURE;
            }

            // The caller's realm is overwritten only on YES. On NO it is left exactly as passed
            // in.
            if(result.isSuccess()) {
                realm.oid = smRealmDef.getOid();
                realm.name = smRealmDef.getName();
                realm.domOid = smRealmDef.getDomainOid();
                realm.credentials = smRealmDef.getCredentials();
                realm.formLocation = smRealmDef.getFormLocation();

                return YES;
            }
            else {
                return NO;
            }
        }
        catch(SmAgentApiException e) {
            // The error code and stack trace are written only when logging is enabled, and then
            // control falls through to FAILURE.
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "isProtectedEx", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Authenticate the user.
     */
    public int login(String userAgentIPAddress, ResourceContextDef resource, RealmDef realm,
                     UserCredentials credentials, SessionDef session, AttributeList attribList) {
        // Delegates with a null transaction id.
        return loginEx(userAgentIPAddress, resource, realm, credentials, session, attribList, null);
    }

    /**
     * Authenticate the user.
     */
    public int loginEx(String userAgentIPAddress, ResourceContextDef resource, RealmDef realm,
                       UserCredentials credentials, SessionDef session, AttributeList attribList, String tid) {
        // Checks run in this order: handle, resource, realm, credentials, session, attribute list.
        // Each missing argument gets its own INVALID_ code.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(resource == null) {
            return INVALID_RESCTXDEF;
        }

        if(realm == null) {
            return INVALID_REALMDEF;
        }

        if(credentials == null) {
            return INVALID_USERCREDS;
        }

        if(session == null) {
            return INVALID_SESSIONDEF;
        }

        if(attribList == null) {
            return INVALID_ATTRLIST;
        }

        try {
            SmUserAgentDef smUserAgentDef = new SmUserAgentDef(userAgentIPAddress);
            SmResourceContextDef smResourceDef = new SmResourceContextDef(resource.agent, resource.server, resource.resource, resource.action);
            // Unlike isProtectedEx, the realm here is an input, so its current fields are copied
            // into the new definition.
            SmRealmDef smRealmDef = new SmRealmDef(realm.name, realm.oid, realm.domOid, realm.credentials, realm.formLocation);
            SmSessionDef smSessionDef = new SmSessionDef(session.idleTimeout, session.maxTimeout, session.currentServerTime,
                                                         session.sessionStartTime, session.sessionLastTime, session.id, session.spec);
            // Only the name, password and certificate fields go into the credentials object. The
            // credential reason is passed separately on the loginEx path.
            SmUserCredentials smCredentials = new SmUserCredentials(credentials.name, credentials.password, credentials.certUserDN,
                                                                    credentials.certIssuerDN, credentials.certBinary);

            SmAuthenticationResult result = null;

            /*
             if session spec is present then interpret this as a call to validate the session id in the spec and not
             perform a loginEx type of call
            */
            if(session.spec != null && session.spec.length() > 0) {
                // On this path the credentials built above, and their reason, are not sent to the
                // server.
                result = m_smAgentApiHandle.validate(tid, smUserAgentDef, smResourceDef, smRealmDef, smSessionDef);
            }
            else {
                // a session without an id is only the place for the new session to go
                result = m_smAgentApiHandle.loginEx(tid, smUserAgentDef, smResourceDef, smRealmDef, smCredentials,
                                                    (session.id == null) ? null : smSessionDef, credentials.reason);
            }

            // A null result gives FAILURE and leaves both the session and the attribute list
            // untouched.
            if(result == null) {
                return FAILURE;
            }

            // The session is written back before the outcome is examined. NO and CHALLENGE results
            // therefore also update the caller's session whenever the result carries a session
            // definition.
            fillLegacySessionDef(result.getSessionDef(), session, result.getReason());
            // The caller's attribute list is cleared and refilled from the response, whatever the
            // outcome.
            fillLegacyAttributesFromResponse(result.getAttributeList(), attribList);

            // The not-completed check comes first, so a result that is both incomplete and
            // successful is reported as CHALLENGE.
            if(result.isCallNotCompleted()) {
                return CHALLENGE;
            }
            else if(result.isSuccess()) {
                return YES;
            }
            else {
                return NO;
            }
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "loginEx", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Validates the user.
     */
    public int validate(String userAgentIPAddress, ResourceContextDef resource, RealmDef realm,
                        UserCredentials credentials, SessionDef session, AttributeList attribList) {
        // Delegates with a null transaction id.
        return validateEx(userAgentIPAddress, resource, realm, credentials, session, attribList, null);
    }

    /**
     * Validates an existing session.
     */
    public int validateEx(String userAgentIPAddress, ResourceContextDef resource, RealmDef realm,
                          UserCredentials credentials, SessionDef session, AttributeList attribList, String tid) {
        // Only the handle and the session are required here. Resource, realm and attribute list
        // may each be null.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(session == null) {
            return INVALID_SESSIONDEF;
        }

        try {
            SmUserAgentDef smUserAgentDef = new SmUserAgentDef(userAgentIPAddress);

            // A null resource or realm is forwarded to the handle as null instead of being
            // rejected.
            SmResourceContextDef smResourceDef = (resource == null) ? null : new SmResourceContextDef(resource.agent, resource.server,
                                                                                                      resource.resource, resource.action);
            SmRealmDef smRealmDef = (realm == null) ? null : new SmRealmDef(realm.name, realm.oid, realm.domOid, realm.credentials, realm.formLocation);
            SmSessionDef smSessionDef = new SmSessionDef(session.idleTimeout, session.maxTimeout, session.currentServerTime,
                                                         session.sessionStartTime, session.sessionLastTime, session.id, session.spec);

            // The result is mapped in the same order as in loginEx: CHALLENGE before YES or NO.
            SmAuthenticationResult result = m_smAgentApiHandle.validate(tid, smUserAgentDef, smResourceDef, smRealmDef, smSessionDef);

            if(result == null) {
                return FAILURE;
            }

            // As in loginEx, the session is updated before the outcome is checked.
            fillLegacySessionDef(result.getSessionDef(), session, result.getReason());

            // The attribute list is optional here. When it is null it is skipped, so the helper's
            // null warning is not logged.
            if(attribList != null) {
                fillLegacyAttributesFromResponse(result.getAttributeList(), attribList);
            }

            if(result.isCallNotCompleted()) {
                return CHALLENGE;
            }
            else if(result.isSuccess()) {
                return YES;
            }
            else {
                return NO;
            }
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "validateEx", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Authorize the user.
     */
    public int authorize(String userAgentIPAddress, String authzString, ResourceContextDef resource, RealmDef realm,
                         SessionDef session, AttributeList attribList) {
        // Passing null for both buffers selects the plain authorize call, without any variable
        // resolution.
        return authorizeEx(userAgentIPAddress, authzString, resource, realm, session, attribList, null, null, null);
    }

    /**
     * Checks if the user has permission to access the server's resource.
     *
     * @param resolvedAttrNames  variable names; replaced by the unresolved variables when the call is not completed.
     * @param resolvedAttrValues variable values; replaced by the resolved variables when the call is not completed.
     */
    public int authorizeEx(String userAgentIPAddress, String authzString, ResourceContextDef resource, RealmDef realm,
                           SessionDef session, AttributeList attributeList, StringBuffer resolvedAttrNames,
                           StringBuffer resolvedAttrValues, Boolean resolveUserAttributes) {
        // Checks run in this order: handle, session, resource, realm, attribute list. Note that
        // session comes before resource here, unlike in loginEx.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(session == null) {
            return INVALID_SESSIONDEF;
        }

        if(resource == null) {
            return INVALID_RESCTXDEF;
        }

        if(realm == null) {
            return INVALID_REALMDEF;
        }

        if(attributeList == null) {
            return INVALID_ATTRLIST;
        }

        try {
            SmUserAgentDef smUserAgentDef = new SmUserAgentDef(userAgentIPAddress);
            SmResourceContextDef smResourceDef = new SmResourceContextDef(resource.agent, resource.server, resource.resource, resource.action);
            SmRealmDef smRealmDef = new SmRealmDef(realm.name, realm.oid, realm.domOid, realm.credentials, realm.formLocation);
            SmSessionDef smSessionDef = new SmSessionDef(session.idleTimeout, session.maxTimeout, session.currentServerTime,
                                                         session.sessionStartTime, session.sessionLastTime, session.id, session.spec);

            SmAuthorizationResult result = null;

            // Both buffers must be given or both omitted
            if((resolvedAttrNames == null) && (resolvedAttrValues == null)) {
                // The session's reason field is sent with the request.
                result = m_smAgentApiHandle.authorize(authzString, smUserAgentDef, smResourceDef, smRealmDef, smSessionDef,
                                                      session.reason);
            }
            else {
                // Supplying exactly one of the two buffers gives FAILURE without contacting the
                // server.
                if((resolvedAttrNames == null) || (resolvedAttrValues == null)) {
                    return FAILURE;
                }

                //resolveUserAttributes is ignored
                result = m_smAgentApiHandle.authorize(authzString, smUserAgentDef, smResourceDef, smRealmDef, smSessionDef,
                                                      session.reason, resolvedAttrNames.toString(), resolvedAttrValues.toString());
                // Both buffers are emptied right after their contents were sent, so on return they
                // hold only what this call appended. If the result is null they stay empty.
                resolvedAttrNames.delete(0, resolvedAttrNames.length());
                resolvedAttrValues.delete(0, resolvedAttrValues.length());
            }

            // A null result gives FAILURE. By this point the buffers may already have been
            // cleared.
            if(result == null) {
                return FAILURE;
            }

            // CallNotCompleted result mean variables need to be resolved
            if(result.isCallNotCompleted()) {
                // The buffers are refilled only on the buffer path: names receive the unresolved
                // variables and values receive the resolved ones. A caller can pass the same
                // buffers on a later call, because that path sends their contents.
                if((resolvedAttrNames != null) && (resolvedAttrValues != null)) {
                    resolvedAttrNames.append(result.getUnresolvedVariables());
                    resolvedAttrValues.append(result.getResolvedVariables());
                }

                // On UNRESOLVED the attribute list is left untouched, since the fill step below is
                // skipped.
                return UNRESOLVED;
            }

            // Attributes are copied for both YES and NO, once the call has completed.
            fillLegacyAttributesFromResponse(result.getAttributeList(), attributeList);

            if(!result.isSuccess()) {
                return NO;
            }
            else {
                return YES;
            }
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "authorizeEx", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Logout the user.
     */
    public int logout(String userAgentIPAddress, SessionDef session) {
        // Delegates with a null transaction id.
        return logoutEx(userAgentIPAddress, session, null);
    }

    /**
     * Logout the user.
     */
    public int logoutEx(String userAgentIPAddress, SessionDef session, String tid) {
        // Only the handle and the session are checked.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(session == null) {
            return INVALID_SESSIONDEF;
        }

        try {
            SmUserAgentDef smUserAgentDef = new SmUserAgentDef(userAgentIPAddress);
            SmSessionDef smSessionDef = new SmSessionDef(session.idleTimeout, session.maxTimeout, session.currentServerTime,
                                                         session.sessionStartTime, session.sessionLastTime, session.id, session.spec);

            // The session's reason is passed along with the request. Unlike login and audit, the
            // legacy session is not updated from the logout result.
            SmAgentApiResult result = m_smAgentApiHandle.logout(tid, smUserAgentDef, smSessionDef, session.reason);

            if(result == null) {
                return FAILURE;
            }

            return result.isSuccess() ? YES : NO;
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "logoutEx", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Track used session.
     */
    public int audit(String userAgentIPAddress, String authzString, ResourceContextDef resource, RealmDef realm, SessionDef session) {
         // Checks run in this order: handle, session, resource, realm.
         if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(session == null) {
            return INVALID_SESSIONDEF;
        }

        if(resource == null) {
            return INVALID_RESCTXDEF;
        }

        if(realm == null) {
            return INVALID_REALMDEF;
        }

        try {
            SmUserAgentDef smUserAgentDef = new SmUserAgentDef(userAgentIPAddress);
            SmResourceContextDef smResourceDef = new SmResourceContextDef(resource.agent, resource.server, resource.resource, resource.action);
            SmRealmDef smRealmDef = new SmRealmDef(realm.name, realm.oid, realm.domOid, realm.credentials, realm.formLocation);
            SmSessionDef smSessionDef = new SmSessionDef(session.idleTimeout, session.maxTimeout, session.currentServerTime,
                                                         session.sessionStartTime, session.sessionLastTime, session.id, session.spec);

            // The authorization string is passed as given and may be null.
            SmAuditResult result = m_smAgentApiHandle.audit(authzString, smUserAgentDef, smResourceDef, smRealmDef, smSessionDef);

            if(result == null) {
                return FAILURE;
            }

            // The session, and its reason, are refreshed before the result is mapped, so NO
            // outcomes update it as well.
            fillLegacySessionDef(result.getSessionDef(), session, result.getReason());

            return result.isSuccess() ? YES : NO;
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "audit", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Sends a management command to the policy server.
     */
    public int doManagement(ManagementContextDef managementContext, AttributeList attribList) {
        // The handle, the management context and the attribute list are all required.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(managementContext == null) {
            return INVALID_MGMTCTXDEF;
        }

        if(attribList == null) {
            return INVALID_ATTRLIST;
        }

        try {
            // Only the command and data fields of the legacy context are carried across.
            SmManagementContextDef smManagementContext = new SmManagementContextDef(managementContext.command, managementContext.data);

            SmAgentApiManagementResult result = m_smAgentApiHandle.doManagement(smManagementContext);

            if(result == null ) {
                return FAILURE;
            }

            // Response attributes replace the caller's list contents for both YES and NO.
            fillLegacyAttributesFromResponse(result.getAttributeList(), attribList);

            return result.isSuccess() ? YES : NO;
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "doManagement", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Updates profile attributes.
     */
    public int updateAttributes(String userAgentIPAddress, String authzString, ResourceContextDef resource, RealmDef realm,
                                SessionDef session, AttributeList inAttribList, AttributeList outAttribList) {
        // Both attribute lists are required, and both give the same INVALID_ATTRLIST code when
        // missing.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(resource == null) {
            return INVALID_RESCTXDEF;
        }

        if(realm == null) {
            return INVALID_REALMDEF;
        }

        if(session == null) {
            return INVALID_SESSIONDEF;
        }

        if(inAttribList == null) {
            return INVALID_ATTRLIST;
        }

        if(outAttribList == null) {
            return INVALID_ATTRLIST;
        }

        try {
            SmUserAgentDef smUserAgentDef = new SmUserAgentDef(userAgentIPAddress);
            SmResourceContextDef smResourceDef = new SmResourceContextDef(resource.agent, resource.server, resource.resource, resource.action);
            SmRealmDef smRealmDef = new SmRealmDef(realm.name, realm.oid, realm.domOid, realm.credentials, realm.formLocation);
            SmSessionDef smSessionDef = new SmSessionDef(session.idleTimeout, session.maxTimeout, session.currentServerTime,
                                                         session.sessionStartTime, session.sessionLastTime, session.id, session.spec);

            // Null entries in the input list are skipped and the order is kept. For example, a
            // three-entry list whose middle entry is null produces two attributes.
            List smAttribList = new ArrayList();
            Attribute attribute;
            int attrCount = inAttribList.getAttributeCount();

            for(int i = 0; i < attrCount; i++) {
                attribute = inAttribList.getAttributeAt(i);

                if(attribute != null) {
                    if (Util.isLogEnabled()) {
                        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "updateAttributes", "Processing attribute for update id = " + attribute.id);
                    }

                    SmAttribute smAttribute = new SmAttribute(attribute.id, attribute.ttl, attribute.flags, attribute.oid, attribute.value);

                    smAttribList.add(smAttribute);
                }
            }

            // Only the converted attributes go to the server. The legacy input list itself is not
            // modified.
            SmAgentApiManagementResult result = m_smAgentApiHandle.updateAttributes(authzString, smUserAgentDef, smResourceDef, smRealmDef,
                                                                                    smSessionDef, smAttribList);

            if(result == null) {
                return FAILURE;
            }

            // The output list is cleared and refilled from the response, separately from the input
            // list.
            fillLegacyAttributesFromResponse(result.getAttributeList(), outAttribList);

            return result.isSuccess() ? YES : NO;
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "updateAttributes", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Get the configuration data for the registered host name.
     */
    public int getAgentConfig(String authzString, AttributeList attribList) {
       // Here a missing authorization string or attribute list gives plain FAILURE rather than an
       // INVALID_ code.
       if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(authzString == null) {
            return FAILURE;
        }

        if(attribList == null) {
            return FAILURE;
        }

        try {
            // Only the authorization string is sent. Configuration values come back as response
            // attributes.
            SmAgentApiManagementResult result = m_smAgentApiHandle.getAgentConfig(authzString);

            if(result == null) {
                return FAILURE;
            }

            // The caller's list is replaced by the returned configuration attributes.
            fillLegacyAttributesFromResponse(result.getAttributeList(), attribList);

            return result.isSuccess() ? YES : NO;
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getAgentConfig", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Create a new single sign on token with agent supplied attributes.
     */
    public int createSSOToken(SessionDef session, AttributeList attribList, StringBuffer authzString) {
        // authzString is an output buffer here, and the agent attributes come from attribList.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(session == null) {
            return INVALID_SESSIONDEF;
        }

        if(authzString == null) {
            return FAILURE;
        }

        if(attribList == null) {
            return INVALID_ATTRLIST;
        }

        try {
            SmSessionDef smSessionDef = new SmSessionDef(session.idleTimeout, session.maxTimeout, session.currentServerTime,
                                                         session.sessionStartTime, session.sessionLastTime, session.id, session.spec);

            // The attributes to embed are converted the same way as in updateAttributes, with null
            // entries skipped.
            List smAttribList = new ArrayList();
            Attribute attribute;
            int attrCount = attribList.getAttributeCount();

            for(int i = 0; i < attrCount; i++) {
                attribute = attribList.getAttributeAt(i);

                if(attribute != null) {
                    SmAttribute smAttribute = new SmAttribute(attribute.id, attribute.ttl, attribute.flags, attribute.oid, attribute.value);

                    smAttribList.add(smAttribute);
                }
            }

            // Only the session and the attributes are sent to build the token.
            String ssoToken = m_smAgentApiHandle.createSSOToken(smSessionDef, smAttribList);

            if(ssoToken == null) {
                return FAILURE;
            }

            // The token is appended, so any text already in the buffer stays in front of it. Pass
            // an empty buffer to receive only the token.
            authzString.append(ssoToken);

            // Success is reported as SUCCESS, not YES, unlike most calls in this class.
            return SUCCESS;
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "createSSOToken", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Decode a single sign on token.
     * Calling this routine ensures that the attributes of the token are available to an agent.
     *
     * @param authzString  The Cookie or affiliate agent token
     */
    public int decodeSSOToken(String authzString, TokenDescriptor tokenDescriptor, AttributeList attribList, boolean isAffiliateToken, StringBuffer updatedToken) {
        // The token string and the attribute list are required, while tokenDescriptor and
        // updatedToken are optional outputs.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(authzString == null) {
            return FAILURE;
        }

        if(attribList == null) {
            return INVALID_ATTRLIST;
        }

        try {
            // The affiliate flag is forwarded unchanged with the token.
            SmTokenDescriptor smTokenDescriptor = m_smAgentApiHandle.decodeSSOToken(authzString, isAffiliateToken);

            if(smTokenDescriptor == null) {
                return FAILURE;
            }

            // Decoded attributes are appended without clearing attribList first, unlike
            // fillLegacyAttributesFromResponse, so entries already in the list remain.
            List attribs = smTokenDescriptor.getAttributes();

            if(attribs != null) {
                Object object;

                for(Iterator it = attribs.iterator(); it.hasNext(); ) {
                    object = it.next();

                    if(object != null) {
                        // Each non-null entry must be an SmAttribute for this cast to succeed.
                        SmAttribute smAttribute = (SmAttribute) object;

                        attribList.addAttribute(smAttribute.getId(), smAttribute.getTtl(), smAttribute.getFlags(),
                                                smAttribute.getOid(), smAttribute.getValue());
                    }
                }
            }

            // The version and third-party flag are copied only when the caller supplied a
            // descriptor.
            if(tokenDescriptor != null) {
                tokenDescriptor.ver = smTokenDescriptor.getVersion();
                tokenDescriptor.bThirdParty = smTokenDescriptor.isThirdParty();
            }

            // The updated token is appended only when the caller gave a buffer and the decoder
            // produced a token. Otherwise the buffer is left as it was.
            if(updatedToken != null && smTokenDescriptor.getUpdatedToken() != null) {
                updatedToken.append(smTokenDescriptor.getUpdatedToken());
            }

            return SUCCESS;
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "decodeSSOToken", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Send a tunnel service request to the policy server.
     */
    public int tunnel(short requestType, String userAgentIPAddress, String sessionId, ResourceContextDef resource,
                      TunnelServiceRequest tunnelReq, AttributeList attribList) {
        // Only the handle, the tunnel request and the attribute list are required. IP address,
        // session id and resource may be null.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(tunnelReq == null) {
            return INVALID_TSR;
        }

        if(attribList == null) {
            return INVALID_ATTRLIST;
        }

        try {
            SmUserAgentDef smUserAgentDef = new SmUserAgentDef(userAgentIPAddress);

            // A null resource is forwarded as null.
            SmResourceContextDef smResourceDef = (resource == null) ? null : new SmResourceContextDef(resource.agent, resource.server,
                                                                                                      resource.resource, resource.action);
            // The library, function, parameter and data fields are copied from the legacy request.
            SmTunnelServiceRequest smTunnelReq = new SmTunnelServiceRequest(tunnelReq.library, tunnelReq.function,
                                                                            tunnelReq.parameter, tunnelReq.data);

            // The session id goes to the handle as given, with no check.
            SmAgentApiServicesResult result = m_smAgentApiHandle.tunnel(sessionId, smUserAgentDef, smResourceDef, smTunnelReq);

            if(result == null) {
                return FAILURE;
            }

            // The response attributes replace the caller's list for both YES and NO.
            fillLegacyAttributesFromResponse(result.getAttributeList(), attribList);

            return result.isSuccess() ? YES : NO;
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "tunnel", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Get the maximum buffer size for the tunnel call.
     */
    public int getMaxTunnelBufSize() {
        try {
            // Without a handle, the call raises NullPointerException, which is caught so the
            // method returns FAILURE instead of throwing.
            return m_smAgentApiHandle.getTunnelBufferSize();
        }
        catch(Exception ex) {
            // Any exception, not only an API exception, becomes FAILURE here.
            return FAILURE;
        }
    }

    /**
     * Transactions are not supported; always fails.
     */
    public int transact(int trans, BinaryBuffer buf) {
        // The arguments are ignored and the buffer is never touched.
        return NOTIMPLEMENTED;
    }

    /**
     * Get the maximum buffer size for the transact call.
     */
    public int getMaxTransactBufSize() {
        // The size does not depend on the handle, so it is valid before init. For example, a
        // default buffer size of 4096 gives 4608.
        return SmAgentTliBuffer.getDefaultBufferSize() + 512;
    }

    /**
     * Get one or more session variables.
     */
    public int getSessionVariables(String sessionSpecifier, ResourceContextDef resource, AttributeList inAttrsList,
                                   AttributeList outAttrsList) {
        // Delegates with a null transaction id.
        return getSessionVariablesEx(sessionSpecifier, resource, inAttrsList, outAttrsList, null);
    }

    /**
     * Get one or more session variables.
     */
    public int getSessionVariablesEx(String sessionSpecifier, ResourceContextDef resource, AttributeList inAttrsList,
                                     AttributeList outAttrsList, String tid) {
        // Checks run in this order: handle, session specifier, input list, output list.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        // A missing specifier gives INVALID_SESSIONID rather than an INVALID_SESSIONDEF code.
        if(sessionSpecifier == null) {
            return INVALID_SESSIONID;
        }

        if(inAttrsList == null) {
            return INVALID_ATTRLIST;
        }

        if(outAttrsList == null) {
            return INVALID_ATTRLIST;
        }

        try {
            // The resource is optional and forwarded as null when absent.
            SmResourceContextDef smResourceDef = (resource == null) ? null : new SmResourceContextDef(resource.agent,
                                                                                                      resource.server,
                                                                                                      resource.resource,
                                                                                                      resource.action);
            // Names of variables to read are converted, with null entries skipped.
            List smAttribList = new Vector();
            Attribute attribute;
            int attrCount = inAttrsList.getAttributeCount();

            for(int i = 0; i < attrCount; i++) {
                attribute = inAttrsList.getAttributeAt(i);

                if(attribute != null) {
                    SmAttribute smAttribute = new SmAttribute(attribute.id, attribute.ttl, attribute.flags, attribute.oid,
                                                              attribute.value);

                    smAttribList.add(smAttribute);
                }
            }

            // The transaction id comes first and may be null when called through
            // getSessionVariables.
            SmAgentApiSessionManagementResult result = m_smAgentApiHandle.getSessionVariables(tid, sessionSpecifier, smResourceDef,
                                                                                              smAttribList);

            if(result == null) {
                return FAILURE;
            }

            // The output list is refilled before the status is chosen, so UNRESOLVED and NO
            // results refresh it too.
            fillLegacyAttributesFromResponse(result.getAttributeList(), outAttrsList);

            // UNRESOLVED is checked before success, so an unresolved result is never reported as
            // YES.
            if(result.isUnresolved()) {
                return UNRESOLVED;
            }
            else {
                return result.isSuccess() ?  YES : NO;
            }
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getSessionVariablesEx", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Set one or more session variables.
     */
    public int setSessionVariables(String sessionSpecifier, ResourceContextDef resource, AttributeList inAttrsList,
                                   AttributeList outAttrsList) {
        // Delegates with a null transaction id.
        return setSessionVariablesEx(sessionSpecifier, resource, inAttrsList, outAttrsList, null);
    }

    /**
     * Set one or more session variables.
     */
    public int setSessionVariablesEx(String sessionSpecifier, ResourceContextDef resource, AttributeList inAttrsList,
                                     AttributeList outAttrsList, String tid) {
        // Uses the same argument checks, in the same order, as getSessionVariablesEx.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(sessionSpecifier == null) {
            return INVALID_SESSIONID;
        }

        if(inAttrsList == null) {
            return INVALID_ATTRLIST;
        }

        if(outAttrsList == null) {
            return INVALID_ATTRLIST;
        }

        try {
            SmResourceContextDef smResourceDef = (resource == null) ? null : new SmResourceContextDef(resource.agent,
                                                                                                      resource.server,
                                                                                                      resource.resource,
                                                                                                      resource.action);
            // The variables to store are converted with their id, ttl, flags, oid and value, and
            // null entries are skipped.
            List smAttribList = new Vector();
            Attribute attribute;
            int attrCount = inAttrsList.getAttributeCount();

            for(int i = 0; i < attrCount; i++) {
                attribute = inAttrsList.getAttributeAt(i);

                if(attribute != null) {
                    SmAttribute smAttribute = new SmAttribute(attribute.id, attribute.ttl, attribute.flags, attribute.oid,
                                                              attribute.value);

                    smAttribList.add(smAttribute);
                }
            }

            // The converted list is sent to setSessionVariables. The legacy input list is left as
            // given.
            SmAgentApiSessionManagementResult result = m_smAgentApiHandle.setSessionVariables(tid, sessionSpecifier, smResourceDef,
                                                                                              smAttribList);

            if(result == null) {
                return FAILURE;
            }

            // The output list is cleared and refilled from the response before the status is
            // mapped.
            fillLegacyAttributesFromResponse(result.getAttributeList(), outAttrsList);

            // Unresolved takes precedence over success, as in the get variant.
            if(result.isUnresolved()) {
                return UNRESOLVED;
            }
            else {
                return result.isSuccess() ? YES : NO;
            }
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "setSessionVariablesEx", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Delete one or more session variables.
     */
    public int delSessionVariables(String sessionSpecifier, ResourceContextDef resource, AttributeList inAttrsList,
                                   AttributeList outAttrsList) {
        // Delegates with a null transaction id.
        return delSessionVariablesEx(sessionSpecifier, resource, inAttrsList, outAttrsList, null);
    }

    /**
     * Delete one or more session variables.
     */
    public int delSessionVariablesEx(String sessionSpecifier, ResourceContextDef resource, AttributeList inAttrsList,
                                     AttributeList outAttrsList, String tid) {
        // Uses the same argument checks, in the same order, as the get and set variants.
        if(m_smAgentApiHandle == null) {
            return NOCONNECTION;
        }

        if(sessionSpecifier == null) {
            return INVALID_SESSIONID;
        }

        if(inAttrsList == null) {
            return INVALID_ATTRLIST;
        }

        if(outAttrsList == null) {
            return INVALID_ATTRLIST;
        }

        try {
            SmResourceContextDef smResourceDef = (resource == null) ? null : new SmResourceContextDef(resource.agent,
                                                                                                      resource.server,
                                                                                                      resource.resource,
                                                                                                      resource.action);
            // The variables to delete are sent as full attribute entries, with null entries
            // skipped.
            List smAttribList = new Vector();
            Attribute attribute;
            int attrCount = inAttrsList.getAttributeCount();

            for(int i = 0; i < attrCount; i++) {
                attribute = inAttrsList.getAttributeAt(i);

                if(attribute != null) {
                    SmAttribute smAttribute = new SmAttribute(attribute.id, attribute.ttl, attribute.flags, attribute.oid,
                                                              attribute.value);

                    smAttribList.add(smAttribute);
                }
            }

            // The transaction id, specifier and optional resource are forwarded unchanged.
            SmAgentApiSessionManagementResult result = m_smAgentApiHandle.delSessionVariables(tid, sessionSpecifier, smResourceDef,
                                                                                              smAttribList);

            if(result == null) {
                return FAILURE;
            }

            // As in the get and set variants, the output list is refreshed before the status
            // check.
            fillLegacyAttributesFromResponse(result.getAttributeList(), outAttrsList);

            // Unresolved takes precedence over success here as well.
            if(result.isUnresolved()) {
                return UNRESOLVED;
            }
            else {
                return result.isSuccess() ?  YES : NO;
            }
        }
        catch(SmAgentApiException e) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "delSessionVariablesEx", "Failed: Reason: " + e.getErrorCode());
                e.printStackTrace();
            }
        }

        return FAILURE;
    }

    /**
     * Create a SHA-1 hash of a user (client) certificate.
     */
    public int makeCertificateHash(BinaryBuffer input, BinaryBuffer output) {
        // Does not use the handle, so it works before init and after unInit.
        if (input == null || output == null) {
            return FAILURE;
        }

        try {
            // output.buff is replaced by the SHA-1 digest of input.buff, and the input buffer is
            // not modified.
            output.buff = SmCryptoProvider.digest(input.buff, "SHA-1");
        }
        catch(NoSuchAlgorithmException nsae) {
            // If the algorithm is not available, output.buff keeps its previous value and the
            // method returns FAILURE.
            return FAILURE;
        }

        return SUCCESS;
    }

    /**
     * Fill the LegacyAgentApi's attributes from the response attributes.
     */
    private void fillLegacyAttributesFromResponse(List responseAttribList, AttributeList outAttribList) {
        // A null output list is logged and skipped, not treated as an error.
        if (outAttribList == null) {
            Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "fillLegacyAttributesFromResponse", "Null legacy attribute list passed in, ignoring setting legacy attributes");
            return;
        }

        // The list is emptied first, so afterwards it holds only this response's attributes. A
        // null or empty response therefore leaves it empty, not unchanged.
        outAttribList.removeAllAttributes();

        if (responseAttribList != null && responseAttribList.size() != 0) {
            for(Iterator it = responseAttribList.iterator(); it.hasNext(); ) {
                // Each non-null entry must be an SmAttribute for this cast to succeed.
                SmAttribute smAttribute = (SmAttribute) it.next();

                if(smAttribute != null) {
                    if (Util.isLogEnabled()) {
                        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "fillLegacyAttributesFromResponse", "Filling legacy attribute list with id = " + smAttribute.getId());
                    }

                    // Entries are added in response order, with id, ttl, flags, oid and value
                    // copied across.
                    outAttribList.addAttribute(smAttribute.getId(), smAttribute.getTtl(), smAttribute.getFlags(), smAttribute.getOid(),
                                               smAttribute.getValue());
                }
                else {
                    // Null entries are logged and skipped, so the legacy list can end up shorter
                    // than the response list.
                    Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "fillLegacyAttributesFromResponse", "Found null response attribute in response attribute list");
                }
            }
        }
        else {
            // This message is logged after the list has already been cleared.
            Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "fillLegacyAttributesFromResponse", "No response attributes received, ignoring setting legacy attributes");
        }
    }

    /**
     * Fill the LegacyAgentApi's SessionDef from the SmSessionDef.
     */
    private void fillLegacySessionDef(SmSessionDef smSessionDef, SessionDef legacySessionDef, int reason) {
        // A null session definition leaves the legacy session unchanged, including its reason.
        // legacySessionDef must be non-null, and every caller checks the session argument before
        // getting here.
        if(smSessionDef != null) {
            legacySessionDef.idleTimeout = smSessionDef.getIdleTimeout();
            legacySessionDef.maxTimeout = smSessionDef.getMaxTimeout();
            legacySessionDef.currentServerTime = smSessionDef.getCurrentServerTime();
            legacySessionDef.sessionStartTime = smSessionDef.getSessionStartTime();
            legacySessionDef.sessionLastTime = smSessionDef.getSessionLastTime();
            // The id and spec are overwritten too, so a session created or validated by the call
            // replaces the caller's identifiers.
            legacySessionDef.id = smSessionDef.getId();
            legacySessionDef.spec = smSessionDef.getSpec();
            // The reason comes from the result, not from the session definition, which is why it
            // is passed in as a separate argument.
            legacySessionDef.reason = reason;
        }
    }
}
