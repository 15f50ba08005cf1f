/*
 * Reason codes carried as plain int values. Results such as SmAgentApiResult report them through
 * getReason(), where the default 0 equals Sm_Api_Reason_None. There are fifty-one codes running
 * from 0x00 to 0x32 with no gaps or repeats, so each one can be compared with == and the next free
 * value is 0x33.
 */
package com.ca.siteminder.sdk.agentapi;

public interface SmAgentApiReason {

    /**
     * Zero is the value an SmAgentApiResult holds when no reason was given to its constructor.
     */
    public static final int Sm_Api_Reason_None                                  = 0x00;
    /**
     * The codes from here through 0x09 cover password expiry, session state, authentication level
     * and user status.
     */
    public static final int Sm_Api_Reason_PwMustChange                          = 0x01; /* Password has expired and grace login count is used up */
    public static final int Sm_Api_Reason_InvalidSession                        = 0x02; /* Session hijacking */
    public static final int Sm_Api_Reason_RevokedSession                        = 0x03; /* Session has been revoked */
    public static final int Sm_Api_Reason_ExpiredSession                        = 0x04;
    public static final int Sm_Api_Reason_AuthLevelTooLow                       = 0x05; /* Failed to satisfy min authlevel */
    public static final int Sm_Api_Reason_UnknownUser                           = 0x06;
    public static final int Sm_Api_Reason_UserDisabled                          = 0x07;
    public static final int Sm_Api_Reason_InvalidSessionId                      = 0x08; /* Session has invalid session ID */
    public static final int Sm_Api_Reason_InvalidSessionIp                      = 0x09; /* Session hijacking from different IP address */
    /**
     * Five certificate-related codes occupy 0x0A through 0x0E.
     */
    public static final int Sm_Api_Reason_CertificateRevoked                    = 0x0A;
    public static final int Sm_Api_Reason_CRLOutOfDate                          = 0x0B;
    public static final int Sm_Api_Reason_CertRevokedKeyCompromised             = 0x0C;
    public static final int Sm_Api_Reason_CertRevokedAffiliationChange          = 0x0D;
    public static final int Sm_Api_Reason_CertOnHold                            = 0x0E;
    /**
     * The token-card challenge stands apart here, and the related token and PIN codes continue
     * later at 0x1C through 0x20.
     */
    public static final int Sm_Api_Reason_TokenCardChallenge                    = 0x0F;
    public static final int Sm_Api_Reason_ImpersonatedUserNotInDir              = 0x10;
    public static final int Sm_Api_Reason_Anonymous                             = 0x11;
    /**
     * This code, 0x13 and 0x01 differ by the grace-login state described in their comments, so
     * callers that check password expiry test all three.
     */
    public static final int Sm_Api_Reason_PwWillExpire                          = 0x12; /* Password will expire */
    public static final int Sm_Api_Reason_PwExpired                             = 0x13; /* Password has expired and grace logins are available */
    /**
     * The password-change codes run from 0x14 to 0x17, and a self-change code follows at 0x22.
     */
    public static final int Sm_Api_Reason_ImmedPWChangeRequired                 = 0x14; /* Policy dictates password change immediately */
    public static final int Sm_Api_Reason_PWChangeFailed                        = 0x15;
    public static final int Sm_Api_Reason_BadPWChange                           = 0x16;
    public static final int Sm_Api_Reason_PWChangeAccepted                      = 0x17;
    public static final int Sm_Api_Reason_ExcessiveFailedLoginAttempts          = 0x18;
    public static final int Sm_Api_Reason_AccountInactivity                     = 0x19;
    public static final int Sm_Api_Reason_NoRedirectConfigured                  = 0x1A; /* Realm is configured to reject requests instead of a redirect url */
    public static final int Sm_Api_Reason_ErrorMessageIsRedirect                = 0x1B;
    public static final int Sm_Api_Reason_Next_Tokencode                        = 0x1C;
    public static final int Sm_Api_Reason_New_PIN_Select                        = 0x1D;
    public static final int Sm_Api_Reason_New_PIN_Sys_Tokencode                 = 0x1E;
    public static final int Sm_Api_Reason_New_User_PIN_Tokencode                = 0x1F;
    public static final int Sm_Api_Reason_New_PIN_Accepted                      = 0x20;
    public static final int Sm_Api_Reason_Guest                                 = 0x21;
    public static final int Sm_Api_Reason_PWSelfChange                          = 0x22;
    /**
     * The scheme codes, 0x24 through 0x26, follow the server-exception code.
     */
    public static final int Sm_Api_Reason_ServerException                       = 0x23;
    public static final int Sm_Api_Reason_UnknownScheme                         = 0x24;  /*! Scheme is not recognized   */
    public static final int Sm_Api_Reason_UnsupportedScheme                     = 0x25;  /*! Scheme is not supported    */
    public static final int Sm_Api_Reason_Misconfigured                         = 0x26;  /*! Scheme is misconfigured   */
    public static final int Sm_Api_Reason_BufferOverflow                        = 0x27;
    public static final int Sm_Api_Reason_SetPersistentSessionFailed            = 0x28;
    /**
     * Session-ending codes run from here to 0x2C, two from the user side and two enforced by the
     * policy server.
     */
    public static final int Sm_Api_Reason_UserLogout                            = 0x29; /* User has logged out */
    public static final int Sm_Api_Reason_IdleSession                           = 0x2A; /* User session timed out */
    public static final int Sm_Api_Reason_PolicyServerEnforcedTimeout           = 0x2B;     
    public static final int Sm_Api_Reason_PolicyServerEnforcedIdle              = 0x2C;     
    /**
     * Together with 0x10, these two codes make up the impersonation group.
     */
    public static final int Sm_Api_Reason_ImpersonationNotAllowed               = 0x2D;     
    public static final int Sm_Api_Reason_ImpersonationNotAllowedUser           = 0x2E;     
    /**
     * The four federation codes, 0x2F through 0x32, are the highest values defined.
     */
    public static final int Sm_Api_Reason_FederationNoLoginID                   = 0x2F;
    public static final int Sm_Api_Reason_FederationUserNotInDir                = 0x30;
    public static final int Sm_Api_Reason_FederationInvalidMessage               = 0x31;
    public static final int Sm_Api_Reason_FederationUnacceptedMessage            = 0x32;

}
