/*
 * Exercises the main calls of SmAgentApiImpl against one StandIn and one connected agent that
 * every test shares. It covers protection checks, login and the session lifecycle, session
 * variables, management and configuration reads, single sign-on tokens and tunnelling. It also
 * checks that each call made before init is refused. @BeforeAll registers a host in a temporary
 * file, connects, and looks up the realm of the protected page, which the tests pass back into
 * login, validate, authorize and similar calls. Since JUnit does not fix the order of the tests,
 * each test that needs a session logs in for itself.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthenticationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserCredentials;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementResult;
import com.ca.siteminder.sdk.agentapi.management.SmManagementContextDef;
import com.ca.siteminder.sdk.agentapi.management.SmTokenDescriptor;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesResult;
import com.ca.siteminder.sdk.agentapi.services.SmTunnelServiceRequest;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class SmAgentApiImplTest
{
    /**
     * FipsRegistrationTest imports USER_AGENT and PROTECTED statically, so they must stay
     * non-private.
     */
    static final SmUserAgentDef USER_AGENT = new SmUserAgentDef("127.0.0.1");
    static final SmResourceContextDef PROTECTED = new SmResourceContextDef("agent1", "server1", "/protected/page.html", "GET");
    static StandIn standIn;
    static Path file;
    static SmAgentApiImpl api;
    static SmRealmDef realm;

    @BeforeAll
    static void start() throws Exception
    {
        standIn = new StandIn();
        file = Files.createTempDirectory("agentapi").resolve("SmHost.conf");
        assertEquals("0", standIn.register(file, "apihost")[0]);
        api = new SmAgentApiImpl();
        api.init(file.toString());
        // The realm is looked up once here and reused by every test, including the one that never
        // calls init.
        realm = api.isProtected(PROTECTED.getResource(), USER_AGENT, PROTECTED).getRealmDef();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The agent is closed before the StandIn it is connected to.
        api.close();
        standIn.close();
    }

    /**
     * Logs in against the shared realm with the given user and password; a null password is passed
     * through unchanged.
     */
    static SmAuthenticationResult login(String user, String password) throws Exception
    {
        return api.login("agent1", USER_AGENT, PROTECTED, realm, new SmUserCredentials(user, password), 0);
    }

    /**
     * Returns the value of the first attribute whose id matches, decoded with the platform default
     * charset, or null when none matches.
     */
    static String value(List<?> attributes, int id)
    {
        for (Object attribute : attributes)
            if (((SmAttribute) attribute).getId() == id)
                return new String(((SmAttribute) attribute).getValue());
        return null;
    }

    @Test
    void isProtectedGivesTheRealmOnlyUnderItsPrefix() throws Exception
    {
        assertEquals("protected", realm.getName());
        assertNotNull(realm.getOid());
        assertNotNull(realm.getDomainOid());
        assertEquals(1, realm.getCredentials());
        SmResourceContextDef open = new SmResourceContextDef("agent1", "server1", "/public/index.html", "GET");
        // A resource outside the /protected prefix must be reported as not protected.
        assertFalse(api.isProtected(open.getResource(), USER_AGENT, open).isSuccess());
    }

    @Test
    void sessionLifecycle() throws Exception
    {
        assertFalse(login("alice", "wrong").isSuccess());
        SmAuthenticationResult alice = login("alice", "alicepass");
        assertTrue(alice.isSuccess());
        SmSessionDef session = alice.getSessionDef();
        assertNotNull(session.getId());
        assertNotNull(session.getSpec());
        assertEquals("uid=alice", value(alice.getAttributeList(), 218));
        // loginEx with alice's credentials and her existing session must also succeed.
        assertTrue(api.loginEx("agent1", USER_AGENT, PROTECTED, realm, new SmUserCredentials("alice", "alicepass"), session, 0).isSuccess());

        assertTrue(api.validate("agent1", USER_AGENT, PROTECTED, realm, session).isSuccess());
        assertTrue(api.authorize("agent1", USER_AGENT, PROTECTED, realm, session, 0).isSuccess());
        assertTrue(api.authorize("agent1", USER_AGENT, PROTECTED, realm, session, 0, "GET", "data").isSuccess());
        SmSessionDef bob = login("bob", "bobpass").getSessionDef();
        // Bob logs in but is refused on the same resource with both authorize overloads, so
        // success depends on the user and not only on holding a session.
        assertFalse(api.authorize("agent1", USER_AGENT, PROTECTED, realm, bob, 0).isSuccess());
        assertFalse(api.authorize("agent1", USER_AGENT, PROTECTED, realm, bob, 0, "GET", "data").isSuccess());
        assertTrue(api.audit("agent1", USER_AGENT, PROTECTED, realm, session).isSuccess());

        assertTrue(api.logout("agent1", USER_AGENT, session, 0).isSuccess());
        // After logout the same session no longer validates, and logging it out a second time
        // fails.
        assertFalse(api.validate("agent1", USER_AGENT, PROTECTED, realm, session).isSuccess());
        assertFalse(api.logout("agent1", USER_AGENT, session, 0).isSuccess());
    }

    @Test
    void loginWithoutPasswordIsChallenged() throws Exception
    {
        // A null password is not refused outright; the result must be marked as a call that was
        // not completed.
        SmAuthenticationResult challenged = login("alice", null);
        assertFalse(challenged.isSuccess());
        assertTrue(challenged.isCallNotCompleted());
    }

    @Test
    void sessionVariablesAreKeptUntilDeleted() throws Exception
    {
        String id = login("alice", "alicepass").getSessionDef().getId();
        List<SmAttribute> variables = new ArrayList<>();
        // getBytes uses the platform default charset, the same one the value helper decodes with.
        variables.add(new SmAttribute(0, 0, 0, "color", "blue".getBytes()));
        variables.add(new SmAttribute(0, 0, 0, "size", "L".getBytes()));
        assertTrue(api.setSessionVariables("agent1", id, PROTECTED, variables).isSuccess());
        SmAgentApiSessionManagementResult got = api.getSessionVariables("agent1", id, PROTECTED, variables);
        assertTrue(got.isSuccess());
        assertEquals(2, got.getAttributeList().size());

        // subList(0, 1) holds only color, so size stays set.
        assertTrue(api.delSessionVariables("agent1", id, PROTECTED, variables.subList(0, 1)).isSuccess());
        got = api.getSessionVariables("agent1", id, PROTECTED, variables);
        // With one of the two requested variables gone, the result is marked unresolved and holds
        // only size.
        assertTrue(got.isUnresolved());
        assertEquals(1, got.getAttributeList().size());
        assertEquals("size", ((SmAttribute) got.getAttributeList().get(0)).getOid());
        // An id that no login produced must fail.
        assertFalse(api.getSessionVariables("agent1", "no-such-session", PROTECTED, variables).isSuccess());
    }

    @Test
    void managementAttributesAndConfiguration() throws Exception
    {
        assertTrue(api.doManagement(new SmManagementContextDef(SmManagementContextDef.MANAGEMENT_GET_AGENT_COMMANDS, "")).isSuccess());
        assertTrue(api.doManagement(new SmManagementContextDef(SmManagementContextDef.MANAGEMENT_SET_AGENT_INFO, "info")).isSuccess());

        SmSessionDef session = login("alice", "alicepass").getSessionDef();
        // Asking for mail with an empty value must come back filled in with alice's address as
        // attribute 157.
        SmAgentApiManagementResult updated = api.updateAttributes("agent1", USER_AGENT, PROTECTED, realm, session,
            List.of(new SmAttribute(0, 0, 0, "mail", new byte[0])));
        assertEquals("alice@example.com", value(updated.getAttributeList(), 157));

        List<?> agent = api.getAgentConfig("agentconf1").getAttributeList();
        // Each configuration attribute carries a name=value text in its value bytes.
        assertTrue(agent.stream().anyMatch(a -> new String(((SmAttribute) a).getValue()).equals("cookiedomain=example.com")));
        List<?> host = api.getHostConfig("hostconf1").getAttributeList();
        assertTrue(host.stream().anyMatch(a -> new String(((SmAttribute) a).getValue()).startsWith("policyserver=127.0.0.1,")));
        // An unknown object name gives a failed result rather than an exception.
        assertFalse(api.getHostConfig("nosuchobject").isSuccess());
    }

    @Test
    void singleSignOnTokenRoundTrip() throws Exception
    {
        SmAuthenticationResult alice = login("alice", "alicepass");
        String token = api.createSSOToken(alice.getSessionDef(), alice.getAttributeList());
        SmTokenDescriptor decoded = api.decodeSSOToken(token, true);
        assertEquals(alice.getSessionDef().getId(), decoded.getSessionDef().getId());
        assertEquals("uid=alice", value(decoded.getAttributes(), 218));
        // The first character is swapped between 'A' and 'B', so the changed token always differs
        // from the original.
        String changed = (token.charAt(0) == 'A' ? 'B' : 'A') + token.substring(1);
        assertThrows(SmAgentApiManagementException.class, () -> api.decodeSSOToken(changed, true));
    }

    @Test
    void tunnelToAnUnknownLibraryIsRefused() throws Exception
    {
        SmAgentApiServicesResult result = api.tunnel("agent1", USER_AGENT, PROTECTED,
            new SmTunnelServiceRequest("otherlib", "function", null, "data".getBytes()));
        assertFalse(result.isSuccess());
        // The maximum tunnel buffer size must be above the current one.
        assertTrue(api.getMaxTunnelBufferSize() > api.getTunnelBufferSize());
    }

    @Test
    void everyCallBeforeInitReportsNotInitialized()
    {
        // This agent is never initialized.
        SmAgentApiImpl idle = new SmAgentApiImpl();
        SmSessionDef session = new SmSessionDef();
        SmUserCredentials credentials = new SmUserCredentials("alice", "alicepass");
        List<SmAttribute> none = List.of();
        // Twenty calls, one for each method the other tests use, with both authorize overloads and
        // both buffer size getters included.
        List<Executable> calls = List.of(
            () -> idle.isProtected("/x", USER_AGENT, PROTECTED),
            () -> idle.login("agent1", USER_AGENT, PROTECTED, realm, credentials, 0),
            () -> idle.loginEx("agent1", USER_AGENT, PROTECTED, realm, credentials, session, 0),
            () -> idle.validate("agent1", USER_AGENT, PROTECTED, realm, session),
            () -> idle.authorize("agent1", USER_AGENT, PROTECTED, realm, session, 0),
            () -> idle.authorize("agent1", USER_AGENT, PROTECTED, realm, session, 0, "GET", "data"),
            () -> idle.logout("agent1", USER_AGENT, session, 0),
            () -> idle.audit("agent1", USER_AGENT, PROTECTED, realm, session),
            () -> idle.getSessionVariables("agent1", "id", PROTECTED, none),
            () -> idle.setSessionVariables("agent1", "id", PROTECTED, none),
            () -> idle.delSessionVariables("agent1", "id", PROTECTED, none),
            () -> idle.doManagement(new SmManagementContextDef(1, "")),
            () -> idle.updateAttributes("agent1", USER_AGENT, PROTECTED, realm, session, none),
            () -> idle.getAgentConfig("agentconf1"),
            () -> idle.getHostConfig("hostconf1"),
            () -> idle.createSSOToken(session, none),
            () -> idle.decodeSSOToken("token", true),
            () -> idle.getTunnelBufferSize(),
            () -> idle.getMaxTunnelBufferSize(),
            () -> idle.tunnel("agent1", USER_AGENT, PROTECTED, new SmTunnelServiceRequest("lib", "f", null, new byte[1])));
        // Each call must throw SmAgentApiException or a subclass of it; assertThrows returns the
        // exception so its message can be checked for "not initialized".
        for (Executable call : calls)
            assertTrue(assertThrows(SmAgentApiException.class, call).getMessage().contains("not initialized"));
    }
}
