/*
 * Runs SmRegHost in a child JVM with no policy server started here, and checks the host
 * configuration files it writes or refuses to write. runRegHost builds a java command from the
 * current java.home and class path, merges stderr into stdout, and returns the exit code and the
 * output as two strings; StandIn reuses it. registerOffline adds a fixed set of host arguments
 * plus any extra flags, asserts exit code 0 and returns the text of the written file. The first
 * test reads its files back through SmConfigFile to show the stored secret decrypts.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs SmRegHost as a user does, in its own process, since it ends with System.exit. */
public class SmRegHostOfflineTest implements SmAgentApiConstants
{
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards, so file names may repeat
	 * across tests.
	 */
	@TempDir
	Path dir;

	static String[] runRegHost(String... args) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			SmRegHost.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so a child that fills the pipe buffer cannot block
		// with nobody reading it.
		String output = new String(process.getInputStream().readAllBytes());
		return new String[] {String.valueOf(process.waitFor()), output};
	}

	private String registerOffline(String file, String... extra) throws Exception
	{
		List<String> args = new ArrayList<>(List.of("-sh", "my secret", "-i", "127.0.0.1:44442",
			"-hn", "host1", "-hc", "hostconf1", "-f", dir.resolve(file).toString()));
		args.addAll(List.of(extra));
		String[] result = runRegHost(args.toArray(new String[0]));
		// The captured output is the failure message, so a refused registration shows why it was
		// refused.
		assertEquals("0", result[0], result[1]);
		return Files.readString(dir.resolve(file));
	}

	@Test
	void offlineRegistrationWritesTheSecretEncrypted() throws Exception
	{
		// Given port 44442, the default run is expected to write the RC2-marked secret, localhost
		// with the three ports 44441,44442,44443, and COMPAT mode.
		String compat = registerOffline("compat.conf");
		assertTrue(compat.contains("sharedsecret=\"{RC2}"), compat);
		assertTrue(compat.contains("policyserver=\"localhost,44441,44442,44443\""), compat);
		assertTrue(compat.contains("fipsmode=\"COMPAT\""), compat);
		// With -cf ONLY the secret marker switches to AES and the mode line follows.
		String only = registerOffline("only.conf", "-cf", "ONLY");
		assertTrue(only.contains("sharedsecret=\"{AES}"), only);
		assertTrue(only.contains("fipsmode=\"ONLY\""), only);

		// Both files must decrypt to the same plain secret, so each mode's output is readable
		// through SmConfigFile.
		for (String file : new String[] {"compat.conf", "only.conf"})
		{
			SmConfigFile config = SmConfigFile.getInstance(dir.resolve(file).toString());
			config.read();
			assertEquals("my secret", config.getDecryptedAttribute(SM_CONF_SHARED_SECRET));
			config.close();
		}
	}

	@Test
	void wrongArgumentsAreRefused() throws Exception
	{
		String[] usage = runRegHost();
		assertNotEquals("0", usage[0]);
		assertTrue(usage[1].startsWith("Usage:"), usage[1]);

		// Asking for rollover with -rs in this offline run must fail with a non-zero exit and this
		// message.
		String[] rollover = runRegHost("-sh", "s", "-rs", "-i", "127.0.0.1:44442", "-hn", "h", "-hc", "c",
			"-f", dir.resolve("r.conf").toString());
		assertNotEquals("0", rollover[0]);
		assertTrue(rollover[1].contains("rollover cannot be enabled"), rollover[1]);

		// Without -hc the tool fails on the host configuration object, and the check on n.conf
		// shows that a failed run leaves no file behind.
		String[] noConfig = runRegHost("-sh", "s", "-i", "127.0.0.1:44442", "-hn", "h",
			"-f", dir.resolve("n.conf").toString());
		assertNotEquals("0", noConfig[0]);
		assertTrue(noConfig[1].contains("Invalid host configuration object."), noConfig[1]);
		assertFalse(new File(dir.resolve("n.conf").toString()).exists());
	}
}
