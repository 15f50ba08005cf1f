/*
 * Exercises SmAgentApiConnection against a StandIn policy server running in this JVM.
 * registeredFile runs SmRegHost into a new temporary directory and returns the host configuration
 * path that getConnection reads. One test checks that a request stops waiting and fails once the
 * servers are gone and the manager has processed its clusters; the other checks that a connection
 * never closed can still be garbage collected.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ca.siteminder.sdk.agentapi.StandIn;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class SmAgentApiConnectionTest
{
    private static String registeredFile(StandIn standIn, String host) throws Exception
    {
        Path file = Files.createTempDirectory("connection").resolve("SmHost.conf");
        assertEquals("0", standIn.register(file, host)[0]);
        return file.toString();
    }

    @Test
    void requestsFailOverOnceTheManagerFindsTheCurrentClusterDown() throws Exception
    {
        // Declared outside the try so it outlives the StandIn, whose close stops the servers
        // before the failover steps below.
        SmAgentApiConnection connection;
        SmAgentTliPacket request = new SmAgentTliPacket();
        request.setType(0x8c);
        int[] result = new int[1];
        try (StandIn standIn = new StandIn())
        {
            connection = SmAgentApiConnection.getConnection(registeredFile(standIn, "downhost"));
            assertNotNull(connection.processRequest(request, result));
        }
        // the servers are gone when the manager's pass revives the current cluster
        ((SmCluster) connection.getSmInitDef().getClusters().get(0)).disable();
        connection.processClusters();

        // The preemptive timeout turns a hang into a failure; a failed request returns null and
        // sets result[0] to -1.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> connection.processRequest(request, result)));
        assertEquals(-1, result[0]);
        connection.close();
    }

    @Test
    void aConnectionDroppedWithoutCloseIsCollected() throws Exception
    {
        try (StandIn standIn = new StandIn())
        {
            WeakReference<SmAgentApiConnection> dropped =
                new WeakReference<>(SmAgentApiConnection.getConnection(registeredFile(standIn, "gchost")));
            // Up to 50 rounds of gc plus a 100 ms sleep, about five seconds, because a single
            // System.gc call does not guarantee collection.
            for (int i = 0; i < 50 && dropped.get() != null; i++)
            {
                System.gc();
                Thread.sleep(100);
            }
            assertNull(dropped.get());
        }
    }
}
