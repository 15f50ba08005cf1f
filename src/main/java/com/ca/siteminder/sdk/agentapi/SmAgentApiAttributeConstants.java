/*
 * Groups attribute-type IDs and request and response flag values as interface constants; because
 * SmAgentApiConstants extends this interface, every one of them can also be reached through it.
 */
package com.ca.siteminder.sdk.agentapi;

public interface SmAgentApiAttributeConstants {
    
    // AttrTypes that can be used to query or set attributes on/in
    // AttributeList object.
    static final int ATTR_AUTH_DIR_NAME       = 213;
    static final int ATTR_AUTH_DIR_SERVER     = 214;
    static final int ATTR_AUTH_DIR_NAMESPACE  = 215;
    static final int ATTR_USERMSG             = 216;
    static final int ATTR_USERDN              = 218;
    /**
     * The IDs are neither ordered nor contiguous: one group sits at 151..164, another at 200..226,
     * with gaps such as 217, so they cannot be treated as an index range.
     */
    static final int ATTR_AUTH_DIR_OID        = 151;
    static final int ATTR_USERUNIVERSALID     = 152;
    static final int ATTR_IDENTITYSPEC        = 156;
    static final int ATTR_STATUS_MESSAGE      = 158;
    static final int ATTR_SERVICE_DATA        = 164;
    static final int ATTR_STARTSESSIONTIME    = 154;
    static final int ATTR_LASTSESSIONTIME     = 155;
    static final int ATTR_DEVICENAME          = 200;
    static final int ATTR_SESSIONID           = 205;
    static final int ATTR_CLIENTIP            = 208;
    static final int ATTR_SESSIONSPEC         = 209;
    static final int ATTR_USERNAME            = 210;
    static final int ATTR_IDLESESSIONTIMEOUT  = 225;
    static final int ATTR_MAXSESSIONTIMEOUT   = 226;

    
    // Agent API request attribute flags
    public static final int SM_AGENTAPI_REQATTR_FLAGS_NONE = 0;
    /**
     * 1 is the only nonzero request flag.
     */
    public static final int SM_AGENTAPI_REQATTR_FLAGS_DELETE = 1;
    
    // Agent API response attribute flags
    public static final int SM_AGENTAPI_RESPATTR_FLAGS_NONE = 0;
    /**
     * 0x2 equals 2, so the response flags skip the value 1 that the request DELETE flag uses.
     */
    public static final int SM_AGENTAPI_RESPATTR_FLAGS_UNRESOLVED = 0x2;
    
}
