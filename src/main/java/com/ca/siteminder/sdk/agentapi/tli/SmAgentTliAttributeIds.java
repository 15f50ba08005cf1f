/*
 * Names the int attribute ids carried in TLI packets, where SmAgentTliPacket.getData writes each
 * attribute's id as a four-byte int ahead of its value length and bytes. The constants fall into
 * numbered blocks with gaps between them, and each value appears only once, so an id read from a
 * packet maps to at most one name here.
 */
package com.ca.siteminder.sdk.agentapi.tli;

public interface SmAgentTliAttributeIds
{
    /**
     * The first block runs without gaps from 138 to 168; a new id added here must avoid values
     * already taken, since the packet code keeps the id as a plain int and cannot tell two names
     * apart.
     */
    int SmAgentTli_AuthSecurityContext			= 138;
    int SmAgentTli_AuthDomainName				= 139;
    int SmAgentTli_SessionVarName				= 140;
    int SmAgentTli_SessionVarData				= 141;
    int SmAgentTli_SessionVarFlags				= 142;
    int SmAgentTli_ConfigType					= 143;
    int SmAgentTli_ConfigData					= 144;
    int SmAgentTli_MonitoringData				= 145;
    int SmAgentTli_VarsToBeResolved				= 146;
    int SmAgentTli_VarsResolved					= 147;
    int SmAgentTli_ManagementCommand			= 148;
    int SmAgentTli_ManagementData				= 149;
    int SmAgentTli_DomainOid					= 150;
    int SmAgentTli_AuthDirOid					= 151;
    int SmAgentTli_UserUniversalId				= 152;
    int SmAgentTli_CurrentServerTime			= 153;
    int SmAgentTli_StartSessionTime				= 154;
    int SmAgentTli_LastSessionTime				= 155;
    int SmAgentTli_IdentitySpec					= 156;
    int SmAgentTli_UpdateAttrOid				= 157;
    int SmAgentTli_StatusMsg					= 158;
    int SmAgentTli_AgentTimestamp				= 159;
    int SmAgentTli_V3TTL						= 160;
    int SmAgentTli_ServiceLibrary				= 161;
    int SmAgentTli_ServiceFunction				= 162;
    int SmAgentTli_ServiceParameter				= 163;
    int SmAgentTli_ServiceData					= 164;
    int SmAgentTli_AgentTimezone                = 165;
    int SmAgentTli_AgentCipherStrength          = 166;
    int SmAgentTli_SessionDrift                 = 167;
    int SmAgentTli_BufferLimit                  = 168;

    /**
     * Ids 188 to 198 form the management block, each name prefixed SmAgentTli_Management_; 169 to
     * 187 are unused in this interface.
     */
    int SmAgentTli_Management_ConfigUpdate			= 188;
    int SmAgentTli_Management_AffiliateKeyUpdate	= 189;
    int SmAgentTli_Management_AgentKeyUpdate_Next	= 190;
    int SmAgentTli_Management_AgentKeyUpdate_Last	= 191;
    int SmAgentTli_Management_AgentKeyUpdate_Current		= 192;
    int SmAgentTli_Management_AgentKeyUpdate_Persistent	= 193;
    int SmAgentTli_Management_FlushAll				= 194;
    int SmAgentTli_Management_FlushAllUsers			= 195;
    int SmAgentTli_Management_FlushThisUser			= 196;
    int SmAgentTli_Management_FlushAllRealms		= 197;
    int SmAgentTli_Management_FlushThisRealm		= 198;

    int SmAgentTli_ManagementTimestamp				= 199;

    /**
     * Ids 200 to 222 run without gaps; 223 and 224 are left unassigned before the next block.
     */
    int SmAgentTli_DeviceName				= 200;
    int SmAgentTli_Resource					= 201;
    int SmAgentTli_Action					= 202;
    int SmAgentTli_RealmName				= 203;
    int SmAgentTli_RealmOid					= 204;
    int SmAgentTli_SessionId				= 205;
    int SmAgentTli_CertBinary				= 206;
    int SmAgentTli_CertUserDN				= 207;
    int SmAgentTli_ClientIp					= 208;
    int SmAgentTli_SessionSpec				= 209;
    int SmAgentTli_UserName					= 210;
    int SmAgentTli_UserPassword				= 211;
    int SmAgentTli_Reason					= 212;
    int SmAgentTli_AuthDirName				= 213;
    int SmAgentTli_AuthDirServer			= 214;
    int SmAgentTli_AuthDirNamespace			= 215;
    int SmAgentTli_UserMsg					= 216;
    int SmAgentTli_Server					= 217;
    int SmAgentTli_UserDN					= 218;
    int SmAgentTli_RealmCredentials			= 219;
    int SmAgentTli_FormLocation				= 220;
    int SmAgentTli_TransactionId			= 221;
    int SmAgentTli_CertIssuerDN				= 222;

    /**
     * This last block, 225 to 230, holds the highest ids, so the full range used is 138 to 230.
     */
    int SmAgentTli_IdleSessionTimeout		= 225;
    int SmAgentTli_MaxSessionTimeout		= 226;
    int SmAgentTli_DeniedRedirect			= 227;
    int SmAgentTli_DeniedText				= 228;
    int SmAgentTli_AcceptRedirect			= 229;
    int SmAgentTli_AcceptText				= 230;



}
