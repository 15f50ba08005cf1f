package com.ca.siteminder.sdk.agentapi.tli;

/*
      Administrator management commands for SmAgentTli_DoManagement
*/
interface SmAgentTliManagementCommandCodes
{
        /**
         * The value 0 marks a management request that is not valid. The other codes are 1 and 3.
         */
        int SmAgentTli_ManagementCommand_None = 0x0000; /* invalid management request */
        int SmAgentTli_ManagementCommand_GetAgentCmds = 0x0001; /* retrieves commands */
        int SmAgentTli_ManagementCommand_SetAgentInfo = 0x0003; /* sends agent info    */
}
