/*
 * Declares the older form of the agent API, in which every method returns an int and none declares
 * a checked exception, so callers must check each result against the codes here and the shared
 * codes in SmAgentApiConstants (SUCCESS 0, FAILURE -1, YES 1 and so on). Any data besides that int
 * has to come back through mutable arguments such as AttributeList, StringBuffer and BinaryBuffer.
 * Nine operations come in pairs: a base form and an Ex form with the same arguments plus a
 * trailing String agentExInput, except authorizeEx, which adds other arguments.
 */
package com.ca.siteminder.sdk.agentapi;

import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.BinaryBuffer;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ManagementContextDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.TokenDescriptor;
import talbevel.siteminder.javaagent.TunnelServiceRequest;
import talbevel.siteminder.javaagent.UserCredentials;

/**
 * Legacy interface class for SM Java Agent API.
 * <p>
 * Methods return integer status codes.
 */
public interface LegacyAgentApi {

    /**
     * Interface fields are implicitly public, static and final, so this constant is as public as
     * the ones below despite lacking the modifier. -100 lies outside both the -57..-50 block here
     * and the -4..4 range in SmAgentApiConstants, so it cannot collide with either.
     */
    static final int NOTIMPLEMENTED = -100;

    /**
     * Codes -57 through -50 form one contiguous block with one code per argument type, kept apart
     * from the generic SmAgentApiConstants.INVALID_PARAMETER (-4).
     */
    public static final int INVALID_SESSIONID   = -57;
    public static final int INVALID_MGMTCTXDEF  = -56;
    public static final int INVALID_ATTRLIST    = -55;
    public static final int INVALID_TSR         = -54;
    public static final int INVALID_SESSIONDEF  = -53;
    public static final int INVALID_USERCREDS   = -52;
    public static final int INVALID_REALMDEF    = -51;
    public static final int INVALID_RESCTXDEF   = -50;

    /**
     * Fixed at 20 and not part of any signature here; makeCertificateHash passes its data in
     * BinaryBuffer objects whose size this interface does not set.
     */
    public static final int CERT_HASH_SIZE      = 20;

    /**
     * Reports failure as a returned code, unlike SmAgentApi.init, which returns nothing and throws
     * SmAgentApiException instead.
     */
    public int init(InitDef initDef);

    public int unInit();

    public int isProtected(String sAgentName,
                        ResourceContextDef resourceContextDef,
                        RealmDef realmDef);

    /**
     * Takes the same arguments as isProtected plus agentExInput as a trailing String; the other Ex
     * methods follow this pattern, except authorizeEx.
     */
    public int isProtectedEx(String sAgentName,
                      ResourceContextDef resourceContextDef,
                      RealmDef realmDef,
                      String agentExInput);

    /**
     * Only the status fits in the int result, so any further output of a login has to come back
     * through its mutable arguments, such as responseAttributes.
     */
    public int login(String sAgentName,
                     ResourceContextDef resourceContextDef,
                     RealmDef realmDef,
                     UserCredentials userCredentials,
                     SessionDef sessionDef,
                     AttributeList responseAttributes);

    public int loginEx(String sAgentName,
                       ResourceContextDef resourceContextDef,
                       RealmDef realmDef,
                       UserCredentials userCredentials,
                       SessionDef sessionDef,
                       AttributeList responseAttributes,
                       String agentExInput);

    public int validate(String sAgentName,
                        ResourceContextDef resourceContextDef,
                        RealmDef realmDef,
                        UserCredentials userCredentials,
                        SessionDef sessionDef,
                        AttributeList responseAttributes);

    public int validateEx(String sAgentName,
                          ResourceContextDef resourceContextDef,
                          RealmDef realmDef,
                          UserCredentials userCredentials,
                          SessionDef sessionDef,
                          AttributeList responseAttributes,
                          String agentExInput);

    public int authorize(String sAgentName,
                         String sAction,
                         ResourceContextDef resourceContextDef,
                         RealmDef realmDef,
                         SessionDef sessionDef,
                         AttributeList responseAttributes);

    /**
     * Instead of agentExInput this appends two StringBuffer arguments and a boxed Boolean
     * undoCache, which, being an object, can also be passed as null.
     */
    public int authorizeEx(String sAgentName,
                         String sAction,
                         ResourceContextDef resourceContextDef,
                         RealmDef realmDef,
                         SessionDef sessionDef,
                         AttributeList responseAttributes,
                         StringBuffer statusMsg,
                         StringBuffer auditMsg,
                         Boolean undoCache);

    public int logout(String sAgentName, SessionDef sessionDef);

    public int logoutEx(String sAgentName, SessionDef sessionDef, String agentExInput);

    public int audit(String sAgentName, String logRecord, ResourceContextDef resourceContextDef, RealmDef realmDef, SessionDef sessionDef);

    public int doManagement(ManagementContextDef mgmtCtxDef,
                            AttributeList attrList);

    public int updateAttributes(String sAgentName,
                                String sConsumer,
                                ResourceContextDef resourceContextDef,
                                RealmDef realmDef,
                                SessionDef sessionDef,
                                AttributeList responseAttributes,
                                AttributeList statusAttributes);

    /**
     * Unlike most calls here it takes no agent name; ssoToken is a mutable StringBuffer, matching
     * the return-status style of the interface.
     */
    public int createSSOToken(SessionDef sessionDef,
                              AttributeList responseAttributes,
                              StringBuffer ssoToken);

    /**
     * The primitive boolean returnSessionID sits beside a separate StringBuffer sessionID
     * argument.
     */
    public int decodeSSOToken(String sAgentName,
                              TokenDescriptor tokenDescriptor,
                              AttributeList responseAttributes,
                              boolean returnSessionID,
                              StringBuffer sessionID);

    public int makeCertificateHash ( BinaryBuffer inBuf, BinaryBuffer outHash );

    /**
     * The opcode is a short, so it must fit in -32768..32767; an int value needs a cast, which
     * silently drops its high bits, e.g. 65537 becomes 1.
     */
    public int tunnel(short iOpcode,
                    String sAgentName,
                    String sServerName,
                    ResourceContextDef resourceContextDef,
                    TunnelServiceRequest tsr,
                    AttributeList response);

    public int transact(
                    int version,
                    BinaryBuffer buf);

    /**
     * Together with unInit, these two are the only methods in this interface that take no
     * arguments.
     */
    public int getMaxTunnelBufSize();

    public int getMaxTransactBufSize();

    public int getAgentConfig(String sAgentID,
                            AttributeList pAttrList);

    /**
     * The get, set and del session-variable methods share one shape: agent name, resource context,
     * a names list and a values list, and each Ex form adds agentExInput.
     */
    public int getSessionVariables(String sAgentName,
                               ResourceContextDef resourceContextDef,
                               AttributeList sessionVarNames,
                               AttributeList sessionVariables);

    public int getSessionVariablesEx(String sAgentName,
                               ResourceContextDef resourceContextDef,
                               AttributeList sessionVarNames,
                               AttributeList sessionVariables,
                               String agentExInput);

    public int setSessionVariables(String sAgentName,
                               ResourceContextDef resourceContextDef,
                               AttributeList sessionVarNames,
                               AttributeList sessionVariables);

    public int setSessionVariablesEx(String sAgentName,
                               ResourceContextDef resourceContextDef,
                               AttributeList sessionVarNames,
                               AttributeList sessionVariables,
                               String agentExInput);

    public int delSessionVariables(String sAgentName,
                               ResourceContextDef resourceContextDef,
                               AttributeList sessionVarNames,
                               AttributeList sessionVariables);

    public int delSessionVariablesEx(String sAgentName,
                               ResourceContextDef resourceContextDef,
                               AttributeList sessionVarNames,
                               AttributeList sessionVariables,
                               String agentExInput);
}
