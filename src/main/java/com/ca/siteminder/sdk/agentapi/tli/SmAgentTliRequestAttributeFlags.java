package com.ca.siteminder.sdk.agentapi.tli;

/* Attribute flags used with SmAgentTliAttribute  */
interface SmAgentTliRequestAttributeFlags
{
        int SmAgentTli_ReqAttr_Flags_None 			= 0x0000;
        /**
         * Flags are bit values and can be combined with OR.
         */
        int SmAgentTli_ReqAttr_Flags_Delete  = 0x0001;
}
