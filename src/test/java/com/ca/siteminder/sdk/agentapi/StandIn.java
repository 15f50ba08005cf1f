package com.ca.siteminder.sdk.agentapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import policyserver.PolicyServer;

/** The policy-server stand-in, started in this process on free ports with the shipped policy. */
public final class StandIn implements AutoCloseable
{
    final Properties policy = new Properties();
    public final int port;
    private final PolicyServer server;

    /**
     * Overrides come in key, value pairs. A trailing key without a value is ignored.
     */
    public StandIn(String... overrides) throws Exception
    {
        // This path is relative, so tests must run from the project root.
        try (InputStream in = new FileInputStream("stubs/policyserver/policy.properties"))
        {
            policy.load(in);
        }
        // all three probes stay open until the last is bound, so no port is handed out twice
        int[] ports = new int[3];
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0);
             ServerSocket third = new ServerSocket(0))
        {
            ports[0] = first.getLocalPort();
            ports[1] = second.getLocalPort();
            ports[2] = third.getLocalPort();
        }
        // Clients use the middle port. All three ports go into the policy, both as listening ports
        // and as hostconf1's server entry.
        port = ports[1];
        policy.setProperty("ports", ports[0] + "," + ports[1] + "," + ports[2]);
        policy.setProperty("hostconf.hostconf1.policyserver", "127.0.0.1," + ports[0] + "," + ports[1] + "," + ports[2]);
        for (int i = 0; i + 1 < overrides.length; i += 2)
            policy.setProperty(overrides[i], overrides[i + 1]);
        server = new PolicyServer(policy);
        server.start();
    }

    /** Runs SmRegHost against this stand-in as the shipped administrator; returns exit code and output. */
    public String[] register(Path file, String host, String... extra) throws Exception
    {
        // Logs in as siteadmin against the middle port, never the first or third.
        List<String> args = new ArrayList<>(List.of("-i", "127.0.0.1:" + port, "-u", "siteadmin", "-p", "adminpass",
            "-hn", host, "-hc", "hostconf1", "-f", file.toString()));
        args.addAll(List.of(extra));
        return SmRegHostOfflineTest.runRegHost(args.toArray(new String[0]));
    }

    @Override
    public void close()
    {
        server.stop();
    }
}
