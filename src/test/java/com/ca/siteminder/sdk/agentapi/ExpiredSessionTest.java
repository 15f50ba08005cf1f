/*
 * Checks that a session left idle past its idle timeout is refused by validate, with the
 * expired-session reason. The StandIn is built with session.idletimeout set to 1, and
 * try-with-resources closes it even when an assertion fails. The host is registered into a fresh
 * temporary file before init reads that file.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthenticationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserCredentials;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ExpiredSessionTest
{
    @Test
    void anIdleSessionExpires() throws Exception
    {
        try (StandIn standIn = new StandIn("session.idletimeout", "1"))
        {
            Path file = Files.createTempDirectory("agentapi").resolve("SmHost.conf");
            assertEquals("0", standIn.register(file, "idlehost")[0]);
            SmAgentApiImpl api = new SmAgentApiImpl();
            api.init(file.toString());
            SmUserAgentDef userAgent = new SmUserAgentDef("127.0.0.1");
            SmResourceContextDef resource = new SmResourceContextDef("agent1", "server1", "/protected/a", "GET");
            SmRealmDef realm = api.isProtected("/protected/a", userAgent, resource).getRealmDef();
            SmAuthenticationResult login = api.login("agent1", userAgent, resource, realm, new SmUserCredentials("alice", "alicepass"), 0);
            // This validate comes right after login, well inside the timeout, so it must still
            // succeed.
            assertTrue(api.validate("agent1", userAgent, resource, realm, login.getSessionDef()).isSuccess());
            // The 2500 ms pause, with no calls on the session, has to last longer than the idle
            // timeout of 1 configured above.
            Thread.sleep(2500);
            SmAuthenticationResult expired = api.validate("agent1", userAgent, resource, realm, login.getSessionDef());
            assertFalse(expired.isSuccess());
            // Failure alone is not enough; the reason must be expired session and not some other
            // refusal.
            assertEquals(SmAgentApiReason.Sm_Api_Reason_ExpiredSession, expired.getReason());
            api.close();
        }
    }
}
