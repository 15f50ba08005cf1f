/*
 * Runs AgentAPI access-control, session-variable, management, token and tunnel calls against one
 * StandIn policy server shared by every test. start registers a host with SmRegHost, reads the
 * written file through getConfig, calls init, and fills the static resource and realm through one
 * isProtected call; the tests then reuse that realm and log users in through the login helper.
 * stop calls unInit before it closes the StandIn.
 */
package talbevel.siteminder.javaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.siteminder.sdk.agentapi.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentAPIStandInTest
{
    static StandIn standIn;
    static Path file;
    static AgentAPI api;
    /**
     * Filled once in start; accessControlCalls checks the realm values that isProtected wrote
     * there.
     */
    static ResourceContextDef resource = new ResourceContextDef();
    static RealmDef realm = new RealmDef();

    @BeforeAll
    static void start() throws Exception
    {
        standIn = new StandIn();
        // A fresh temporary directory holds the registered file, and a later test writes a sibling
        // file next to it.
        file = Files.createTempDirectory("legacy").resolve("SmHost.conf");
        assertEquals("0", standIn.register(file, "legacyhost")[0]);
        api = new AgentAPI();
        InitDef initDef = new InitDef();
        // getConfig gets a null agent name here; the host name it yields is checked in the first
        // test.
        assertEquals(AgentAPI.SUCCESS, api.getConfig(initDef, null, file.toString()));
        assertEquals(AgentAPI.SUCCESS, api.init(initDef));
        resource.agent = "agent1";
        resource.server = "server1";
        resource.resource = "/protected/page.html";
        resource.action = "GET";
        // This call fills realm, which the login helper and the tests pass on, so it must succeed
        // before any test runs.
        assertEquals(AgentAPI.YES, api.isProtected("agent1", resource, realm));
    }

    @AfterAll
    static void stop()
    {
        api.unInit();
        standIn.close();
    }

    /**
     * login asserts YES itself, so callers always get a live session or fail here; attributes
     * receives what the login returns.
     */
    static SessionDef login(String user, String password, AttributeList attributes)
    {
        UserCredentials credentials = new UserCredentials();
        credentials.name = user;
        credentials.password = password;
        SessionDef session = new SessionDef();
        assertEquals(AgentAPI.YES, api.login("agent1", resource, realm, credentials, session, attributes));
        return session;
    }

    @Test
    void getConfigFetchesTheHostConfigurationObject() throws Exception
    {
        InitDef initDef = new InitDef();
        assertEquals(AgentAPI.SUCCESS, api.getConfig(initDef, null, file.toString()));
        assertEquals("legacyhost", initDef.getHostName());
        assertEquals(1, initDef.getServers().size());
        ServerDef server = initDef.getServers().get(0);
        assertEquals("127.0.0.1", server.serverIpAddress);
        // These values come back through getConfig and the registered host configuration object,
        // not from any argument this test passes.
        assertEquals(4, server.connectionMax);
        assertEquals(30, server.timeout);

        Path unknown = file.resolveSibling("unknown.conf");
        // A copy of the file naming an object the server lacks makes getConfig return FAILURE.
        Files.writeString(unknown, Files.readString(file).replace("hostconfigobject=\"hostconf1\"", "hostconfigobject=\"nosuch\""));
        assertEquals(AgentAPI.FAILURE, api.getConfig(new InitDef(), null, unknown.toString()));
    }

    @Test
    void accessControlCalls()
    {
        // These values were written into the shared realm by the isProtected call in start.
        assertEquals("protected", realm.name);
        assertNotNull(realm.oid);
        assertEquals(1, realm.credentials);
        RealmDef ex = new RealmDef();
        assertEquals(AgentAPI.YES, api.isProtectedEx("agent1", resource, ex, "tid"));
        // isProtectedEx must report the same realm OID as isProtected for the same resource.
        assertEquals(realm.oid, ex.oid);

        UserCredentials wrong = new UserCredentials();
        wrong.name = "alice";
        wrong.password = "wrong";
        // A wrong password answers NO rather than an error code.
        assertEquals(AgentAPI.NO, api.login("agent1", resource, realm, wrong, new SessionDef(), new AttributeList()));
        AttributeList attributes = new AttributeList();
        SessionDef alice = login("alice", "alicepass", attributes);
        assertNotNull(alice.id);
        assertTrue(alice.idleTimeout > 0);
        assertTrue(attributes.getAttributeCount() > 0);
        UserCredentials bobCredentials = new UserCredentials();
        bobCredentials.name = "bob";
        bobCredentials.password = "bobpass";
        SessionDef bob = new SessionDef();
        assertEquals(AgentAPI.YES, api.loginEx("agent1", resource, realm, bobCredentials, bob, new AttributeList(), "tid"));

        // validate and validateEx get the wrong-password credentials but a live session and still
        // answer YES.
        assertEquals(AgentAPI.YES, api.validate("agent1", resource, realm, wrong, alice, new AttributeList()));
        assertEquals(AgentAPI.YES, api.validateEx("agent1", resource, realm, wrong, alice, new AttributeList(), "tid"));
        assertEquals(AgentAPI.YES, api.authorize("agent1", "GET", resource, realm, alice, new AttributeList()));
        // The same resource and action answer NO for the second user's session, so authorize
        // depends on whose session it is.
        assertEquals(AgentAPI.NO, api.authorize("agent1", "GET", resource, realm, bob, new AttributeList()));
        assertEquals(AgentAPI.YES, api.authorizeEx("agent1", "GET", resource, realm, alice, new AttributeList(),
            new StringBuffer(resource.resource), new StringBuffer(), Boolean.FALSE));
        assertEquals(AgentAPI.YES, api.audit("agent1", "GET", resource, realm, alice));
        AttributeList asked = new AttributeList();
        // An empty value marks the attribute being asked for; its answer arrives in answered.
        asked.addAttribute(0, 0, 0, "mail", new byte[0]);
        AttributeList answered = new AttributeList();
        assertEquals(AgentAPI.YES, api.updateAttributes("agent1", "GET", resource, realm, alice, asked, answered));
        assertEquals("alice@example.com", new String(answered.getAttributeAt(0).value));

        assertEquals(AgentAPI.YES, api.logoutEx("agent1", bob, "tid"));
        assertEquals(AgentAPI.YES, api.logout("agent1", alice));
        // After logout the same session no longer validates.
        assertEquals(AgentAPI.NO, api.validate("agent1", resource, realm, wrong, alice, new AttributeList()));
    }

    @Test
    void sessionVariables()
    {
        String id = login("alice", "alicepass", new AttributeList()).id;
        AttributeList variables = new AttributeList();
        variables.addAttribute(0, 0, 0, "color", "blue".getBytes());
        variables.addAttribute(0, 0, 0, "size", "L".getBytes());
        // Both variables are set under the session id and must come back by name, two in all.
        assertEquals(AgentAPI.YES, api.setSessionVariables(id, resource, variables, new AttributeList()));
        AttributeList got = new AttributeList();
        assertEquals(AgentAPI.YES, api.getSessionVariables(id, resource, variables, got));
        assertEquals(2, got.getAttributeCount());

        AttributeList color = new AttributeList();
        color.addAttribute(0, 0, 0, "color", new byte[0]);
        assertEquals(AgentAPI.YES, api.delSessionVariablesEx(id, resource, color, new AttributeList(), "tid"));
        got = new AttributeList();
        // After color is deleted, asking for both gives UNRESOLVED with only size returned as the
        // first entry.
        assertEquals(AgentAPI.UNRESOLVED, api.getSessionVariablesEx(id, resource, variables, got, "tid"));
        assertEquals("size", got.getAttributeAt(0).oid);
        // setSessionVariablesEx and delSessionVariables also accept the single-entry list and
        // answer YES.
        assertEquals(AgentAPI.YES, api.setSessionVariablesEx(id, resource, color, new AttributeList(), "tid"));
        assertEquals(AgentAPI.YES, api.delSessionVariables(id, resource, color, new AttributeList()));
    }

    @Test
    void managementTokensAndTunnel()
    {
        ManagementContextDef management = new ManagementContextDef();
        // The command number and empty data are passed as they are; the only check is that some
        // keys come back.
        management.command = 1;
        management.data = "";
        AttributeList keys = new AttributeList();
        assertEquals(AgentAPI.YES, api.doManagement(management, keys));
        assertTrue(keys.getAttributeCount() > 0);
        AttributeList config = new AttributeList();
        assertEquals(AgentAPI.YES, api.getAgentConfig("agentconf1", config));
        assertEquals(2, config.getAttributeCount());

        AttributeList attributes = new AttributeList();
        SessionDef session = login("alice", "alicepass", attributes);
        StringBuffer token = new StringBuffer();
        // The token is built from the session and the attributes that its login returned.
        assertEquals(AgentAPI.SUCCESS, api.createSSOToken(session, attributes, token));
        TokenDescriptor descriptor = new TokenDescriptor();
        AttributeList decoded = new AttributeList();
        assertEquals(AgentAPI.SUCCESS, api.decodeSSOToken(token.toString(), descriptor, decoded, true, new StringBuffer()));
        boolean sessionBack = false;
        // The loop looks for the decoded attribute with id 205 whose value equals the session id;
        // any one match passes.
        for (int i = 0; i < decoded.getAttributeCount(); i++)
            sessionBack |= decoded.getAttributeAt(i).id == 205 && session.id.equals(new String(decoded.getAttributeAt(i).value));
        assertTrue(sessionBack);

        TunnelServiceRequest request = new TunnelServiceRequest();
        request.library = "otherlib";
        request.function = "function";
        request.data = "data".getBytes();
        // A tunnel request for otherlib answers NO, while both buffer sizes must be positive.
        assertEquals(AgentAPI.NO, api.tunnel((short) 0, "agent1", "GET", resource, request, new AttributeList()));
        assertTrue(api.getMaxTunnelBufSize() > 0);
        assertTrue(api.getMaxTransactBufSize() > 0);
    }

    @Test
    void nullArgumentsGiveTheirInvalidCodes()
    {
        // Each null argument yields its own INVALID code rather than a generic failure.
        assertEquals(AgentAPI.INVALID_RESCTXDEF, api.isProtected("agent1", null, new RealmDef()));
        assertEquals(AgentAPI.INVALID_REALMDEF, api.isProtected("agent1", resource, null));
        assertEquals(AgentAPI.INVALID_USERCREDS, api.login("agent1", resource, realm, null, new SessionDef(), new AttributeList()));
        assertEquals(AgentAPI.INVALID_SESSIONDEF, api.logout("agent1", null));
        assertEquals(AgentAPI.INVALID_ATTRLIST, api.getSessionVariables("id", resource, null, new AttributeList()));
        assertEquals(AgentAPI.INVALID_SESSIONID, api.getSessionVariables(null, resource, new AttributeList(), new AttributeList()));
        assertEquals(AgentAPI.INVALID_MGMTCTXDEF, api.doManagement(null, new AttributeList()));
        assertEquals(AgentAPI.INVALID_TSR, api.tunnel((short) 0, "agent1", "GET", resource, null, new AttributeList()));
    }
}
