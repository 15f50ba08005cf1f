/*
 * Response type codes from host to agent; each fits in the single type byte SmAgentTliPacket
 * stores.
 */
package com.ca.siteminder.sdk.agentapi.tli;

/* Transaction Response types (host to agent) */
public interface SmAgentTliResponseCodes
{
        int SmAgentTli_Resp_Accept		= 0x0002;
        int SmAgentTli_Resp_Reject		= 0x0003;
        int SmAgentTli_Resp_Challenge	= 0x0004;
        int SmAgentTli_Resp_Unresolved	= 0x0005;
        int SmAgentTli_Resp_Error		= 0x00ee;
}
