/*
 * Registers one host in each of the ONLY and MIGRATE FIPS modes. For each, it checks that the
 * written host file holds an AES shared secret and the requested fipsmode, and that an agent
 * connects with it. In ONLY mode it also makes a single sign-on token and checks that it decodes
 * to the same session. It then checks that the token with its first character changed is refused.
 * USER_AGENT and PROTECTED come from SmAgentApiImplTest.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ca.siteminder.sdk.agentapi.SmAgentApiImplTest.PROTECTED;
import static com.ca.siteminder.sdk.agentapi.SmAgentApiImplTest.USER_AGENT;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthenticationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserCredentials;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FipsRegistrationTest
{
    /**
     * JUnit hands this test its own temporary directory, so the files written here do not clash
     * with other tests.
     */
    @TempDir
    Path dir;

    @Test
    void fipsHostsConnectThroughTheFipsHandshake() throws Exception
    {
        try (StandIn standIn = new StandIn())
        {
            for (String mode : new String[] {"ONLY", "MIGRATE"})
            {
                Path file = dir.resolve(mode + ".conf");
                // Each mode gets its own file and host name, fipsONLY or fipsMIGRATE, so the
                // second registration is not refused as a repeat; "-cf" passes the mode.
                String[] result = standIn.register(file, "fips" + mode, "-cf", mode);
                // result[0] is the exit code as text and result[1] the tool's output, shown as the
                // failure message.
                assertEquals("0", result[0], result[1]);
                String text = Files.readString(file);
                assertTrue(text.contains("sharedsecret=\"{AES}"), text);
                assertTrue(text.contains("fipsmode=\"" + mode + "\""), text);

                SmAgentApiImpl api = new SmAgentApiImpl();
                api.init(file.toString());
                assertTrue(api.isConnected());
                if ("ONLY".equals(mode))
                {
                    // single sign-on tokens are AES-encrypted in FIPS mode; a changed one is refused
                    SmAuthenticationResult alice = api.login("agent1", USER_AGENT, PROTECTED,
                        api.isProtected("/protected/page.html", USER_AGENT, PROTECTED).getRealmDef(),
                        new SmUserCredentials("alice", "alicepass"), 0);
                    String token = api.createSSOToken(alice.getSessionDef(), alice.getAttributeList());
                    assertEquals(alice.getSessionDef().getId(), api.decodeSSOToken(token, true).getSessionDef().getId());
                    // The first character is swapped between 'A' and 'B', so the new token always
                    // differs: a token starting with 'A' gets 'B', and any other gets 'A'.
                    String changed = (token.charAt(0) == 'A' ? 'B' : 'A') + token.substring(1);
                    assertThrows(SmAgentApiManagementException.class, () -> api.decodeSSOToken(changed, true));
                }
                // Each mode's agent is closed before the next mode registers and connects.
                api.close();
            }
        }
    }
}
