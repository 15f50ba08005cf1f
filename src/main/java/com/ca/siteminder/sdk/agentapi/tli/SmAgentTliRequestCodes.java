/*
 * Lists request type codes an agent sends to the host. Every value fits in one byte, which matters
 * because SmAgentTliPacket.getData writes only the low byte of the type and its constructor reads
 * that byte back unsigned, so codes from 0x80 to 0xff keep their value.
 */
package com.ca.siteminder.sdk.agentapi.tli;

/*	Transaction Request types (agent to host)	*/
        public interface SmAgentTliRequestCodes
{
        int SmAgentTli_Req_Login                     = 0x0001;
        int SmAgentTli_Req_Logout                    = 0x0002;
        int SmAgentTli_Req_IsProtected               = 0x0003;
        int SmAgentTli_Req_Authorize                 = 0x0004;
        int SmAgentTli_Req_Audit                     = 0x0005;
        int SmAgentTli_Req_UpdateAttributes          = 0x0006;
        int SmAgentTli_Req_DoManagement              = 0x0007;
        int SmAgentTli_Req_Tunnel                    = 0x0008;
        int SmAgentTli_Req_IsProtectedEx             = 0x0009;
        int SmAgentTli_Req_AuthorizeEx               = 0x000a;
        int SmAgentTli_Req_Validate                  = 0x000b;
        int SmAgentTli_Req_GetConfig                 = 0x000c;

        /**
         * V3 codes 0x0083 to 0x0086 sit above 0x80, so they rely on the unsigned read of the type
         * byte; 0x0087 is unassigned.
         */
        int SmAgentTli_ReqV3_IsAuthenticated         = 0x0083;
        int SmAgentTli_ReqV3_IsProtected             = 0x0084;
        int SmAgentTli_ReqV3_IsAuthorized            = 0x0085;
        int SmAgentTli_ReqV3_DoAccounting            = 0x0086;

        int SmAgentTli_Req_Transact                  = 0x0088;
        int SmAgentTli_Req_GetSessionVariables       = 0x0089;
        int SmAgentTli_Req_SetSessionVariables       = 0x008a;
        int SmAgentTli_Req_DelSessionVariables       = 0x008b;

        int SmAgentTli_Req_BufferLimit               = 0x008c;

}
