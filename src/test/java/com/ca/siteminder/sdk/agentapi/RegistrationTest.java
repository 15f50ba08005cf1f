/*
 * Covers host registration against one StandIn shared by all the tests. A registered host file
 * must connect both through init with the file and through an SmInitDef built from its decrypted
 * secret. A rollover registration must rewrite the secret on first connect, and refused
 * registrations must leave nothing usable. An RC2 data cipher must also work. Each test writes
 * into its own temporary directory and uses its own host names, since registering an existing name
 * fails unless "-o" is given.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistrationTest implements SmAgentApiConstants
{
    static StandIn standIn;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        standIn = new StandIn();
    }

    @AfterAll
    static void stop()
    {
        standIn.close();
    }

    /**
     * Returns the value of the first name="value" pair in the text, or null when there is none;
     * for example, 'fipsmode="COMPAT"' with name fipsmode gives COMPAT. The name goes into the
     * pattern as is, without quoting.
     */
    private static String attribute(String text, String name)
    {
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Test
    void registeredHostConnectsFromItsFileAndFromAnInitDef() throws Exception
    {
        Path file = dir.resolve("SmHost.conf");
        String[] result = standIn.register(file, "host1");
        assertEquals("0", result[0], result[1]);
        assertTrue(result[1].contains("Registration is successful."), result[1]);
        String text = Files.readString(file);
        assertEquals("hostconf1", attribute(text, "hostconfigobject"));
        // Without "-cf" the file records COMPAT as its fipsmode and a secret prefixed {RC2},
        // unlike the AES secrets of the FIPS modes.
        assertEquals("COMPAT", attribute(text, "fipsmode"));
        assertTrue(attribute(text, "sharedsecret").startsWith("{RC2}"), text);

        SmAgentApiImpl api = new SmAgentApiImpl();
        api.init(file.toString());
        assertTrue(api.isConnected());
        // getHostConfigFile must report the absolute path of the file that init read.
        assertEquals(file.toAbsolutePath().toString(), api.getHostConfigFile());
        api.close();
        assertFalse(api.isConnected());

        // The secret is read back decrypted from the file, so the second connection uses exactly
        // the secret that registration stored.
        SmConfigFile config = SmConfigFile.getInstance(file.toString());
        String secret = config.getDecryptedAttribute(SM_CONF_SHARED_SECRET);
        SmAgentApiImpl direct = new SmAgentApiImpl();
        SmInitDef initDef = new SmInitDef(null, "127.0.0.1:" + standIn.port, "host1", secret, 2, 2, 2, 30, false, 0, null);
        // The secret must not appear in the text form of the SmInitDef.
        assertFalse(initDef.toString().contains(secret));
        direct.init(initDef);
        assertTrue(direct.isConnected());
        direct.close();
    }

    @Test
    void rolloverRewritesTheSecretOnFirstConnect() throws Exception
    {
        Path file = dir.resolve("rollover.conf");
        // "-rs" registers the host for a secret rollover; the file is read before any connect so
        // it can be compared afterwards.
        assertEquals("0", standIn.register(file, "rollhost", "-rs")[0]);
        String before = Files.readString(file);

        SmAgentApiImpl api = new SmAgentApiImpl();
        api.init(file.toString());
        api.close();
        String after = Files.readString(file);
        // After one init and close, the file's secret must differ and its sharedsecrettime, read
        // as a long, must be larger than before.
        assertNotEquals(attribute(before, "sharedsecret"), attribute(after, "sharedsecret"));
        assertTrue(Long.parseLong(attribute(after, "sharedsecrettime")) > Long.parseLong(attribute(before, "sharedsecrettime")));

        // A new agent must connect with the rewritten secret, which shows the file and the server
        // agree on it.
        SmAgentApiImpl again = new SmAgentApiImpl();
        again.init(file.toString());
        assertTrue(again.isConnected());
        again.close();
    }

    @Test
    void refusedRegistrationsAndUnknownSecrets() throws Exception
    {
        Path refused = dir.resolve("refused.conf");
        // Calls the registration tool directly instead of standIn.register so that the
        // administrator password can be wrong.
        String[] wrongPassword = SmRegHostOfflineTest.runRegHost("-i", "127.0.0.1:" + standIn.port, "-u", "siteadmin",
            "-p", "wrong", "-hn", "host9", "-hc", "hostconf1", "-f", refused.toString());
        assertNotEquals("0", wrongPassword[0]);
        assertTrue(wrongPassword[1].contains("Invalid administrator name or password."), wrongPassword[1]);
        assertTrue(wrongPassword[1].contains("Registration has failed."), wrongPassword[1]);
        // A refused registration must leave no host file behind.
        assertFalse(Files.exists(refused));

        Path first = dir.resolve("first.conf");
        assertEquals("0", standIn.register(first, "twice")[0]);
        // Registering the same host name a second time must fail with "already registered" unless
        // "-o" is added.
        String[] again = standIn.register(dir.resolve("again.conf"), "twice");
        assertNotEquals("0", again[0]);
        assertTrue(again[1].contains("already registered"), again[1]);
        assertEquals("0", standIn.register(dir.resolve("again.conf"), "twice", "-o")[0]);

        // the overwrite gave the host a new secret, so the first file's secret is unknown now
        assertThrows(SmAgentApiConnectionException.class, () -> new SmAgentApiImpl().init(first.toString()));
    }

    @Test
    void olderHandshakeCanUseTheRc2DataCipher() throws Exception
    {
        // A separate StandIn with cipher set to RC2 is closed at the end of this block and leaves
        // the shared one untouched; getHostConfig needs data to pass both ways under that cipher.
        try (StandIn rc2 = new StandIn("cipher", "RC2"))
        {
            Path file = dir.resolve("rc2.conf");
            assertEquals("0", rc2.register(file, "rc2host")[0]);
            SmAgentApiImpl api = new SmAgentApiImpl();
            api.init(file.toString());
            assertTrue(api.getHostConfig("hostconf1").isSuccess());
            api.close();
        }
    }
}
