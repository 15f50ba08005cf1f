/*
 * Tests AgentAPI parts that need no policy server: getConfig on a hand-written file in the older
 * layout, the cluster numbering of createPolicyServerClusterList, certificate hashing, and the
 * answer of access calls made before init. Each test builds its own AgentAPI, so no init state
 * carries from one to another.
 */
package talbevel.siteminder.javaagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentAPIConfigTest
{
    @TempDir
    Path dir;

    @Test
    void getConfigReadsTheOlderLayout() throws Exception
    {
        Path file = dir.resolve("old.conf");
        // Two policyserver lines should give two ServerDefs in file order, each line an address
        // followed by three ports.
        Files.writeString(file, "agentname=\"agent1,agent2\"\ndefaultagentname=\"agent1\"\n"
            + "policyserver=\"127.0.0.1,44441,44442,44443\"\npolicyserver=\"127.0.0.2,44441,44442,44443\"\n"
            + "sharedsecret=\"{RC2}Q340B5WqfQfL0zgm4LuO1WAweJ2S8+lM\"\nrequesttimeout=\"30\"\n");
        AgentAPI api = new AgentAPI();
        InitDef initDef = new InitDef();
        assertEquals(AgentAPI.SUCCESS, api.getConfig(initDef, "agent1", file.toString()));
        // The file has no host name line; the expected name equals the agent name both passed in
        // and set as default.
        assertEquals("agent1", initDef.getHostName());
        assertEquals("{RC2}Q340B5WqfQfL0zgm4LuO1WAweJ2S8+lM", initDef.getSharedSecret());
        assertEquals(2, initDef.getServers().size());
        ServerDef second = initDef.getServers().get(1);
        assertEquals("127.0.0.2", second.serverIpAddress);
        // The last of the three ports becomes authorizationPort, 44443 here, and requesttimeout
        // shows up as the server's timeout of 30.
        assertEquals(44443, second.authorizationPort);
        assertEquals(30, second.timeout);

        // A file that does not exist gives FAILURE, here with a null agent name.
        assertEquals(AgentAPI.FAILURE, api.getConfig(new InitDef(), null, dir.resolve("none.conf").toString()));
    }

    @Test
    void clusterListNumbersClustersOnlyWithFailover()
    {
        List<String> servers = List.of("127.0.0.1,44441,44442,44443", "127.0.0.2,1,2,3");
        AgentAPI api = new AgentAPI();
        // With the flag true the second server gets clusterSeq 2 and its third port, 3, as
        // authorizationPort; with it false it stays in cluster 1.
        List<?> withFailover = api.createPolicyServerClusterList(servers, true);
        assertEquals(2, ((ServerDef) withFailover.get(1)).clusterSeq);
        assertEquals(3, ((ServerDef) withFailover.get(1)).authorizationPort);
        List<?> without = api.createPolicyServerClusterList(servers, false);
        assertEquals(1, ((ServerDef) without.get(1)).clusterSeq);
    }

    @Test
    void certificateHashWorksAndConnectionCallsWaitForInit() throws Exception
    {
        AgentAPI api = new AgentAPI();
        BinaryBuffer in = new BinaryBuffer();
        in.buff = "certificate".getBytes();
        BinaryBuffer out = new BinaryBuffer();
        assertEquals(AgentAPI.SUCCESS, api.makeCertificateHash(in, out));
        // The hash must equal a plain SHA-1 of the input bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(in.buff), out.buff);

        ResourceContextDef resource = new ResourceContextDef();
        resource.resource = "/protected/page";
        resource.action = "GET";
        // init was never called on this instance, so both access calls answer NOCONNECTION.
        assertEquals(AgentAPI.NOCONNECTION, api.isProtected("agent", resource, new RealmDef()));
        assertEquals(AgentAPI.NOCONNECTION, api.login("agent", resource, new RealmDef(),
            new UserCredentials(), new SessionDef(), new AttributeList()));
    }
}
