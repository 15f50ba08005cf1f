/*
 * Response attribute flag bits; 0x0001 and 0x0002 are separate bits, so both can be set together.
 */
package com.ca.siteminder.sdk.agentapi.tli;

/*	Attribute flags used with SmAgentTliAttribute	*/
interface SmAgentTliResponseAttributeFlags
{
        int SmAgentTli_RespAttr_Flags_None 			= 0x0000;
        int SmAgentTli_RespAttr_Flags_OpaqueLogging	= 0x0001;
        int SmAgentTli_RespAttr_Flags_Unresolved	= 0x0002;
}
