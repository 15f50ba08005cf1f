package com.ca.siteminder.sdk.agentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FipsRegistrationTest
{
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
                String[] result = standIn.register(file, "fips" + mode, "-cf", mode);
                assertEquals("0", result[0], result[1]);
                String text = Files.readString(file);
                assertTrue(text.contains("sharedsecret=\"{AES}"), text);
                assertTrue(text.contains("fipsmode=\"" + mode + "\""), text);

                SmAgentApiImpl api = new SmAgentApiImpl();
                api.init(file.toString());
                assertTrue(api.isConnected());
                api.close();
            }
        }
    }
}
