/*
 * Runs the main methods of four utility classes with output captured and counts lines ending in
 * "passed.". run swaps System.out for an in-memory stream and restores it in finally, so a main
 * that throws does not leave output redirected for later tests.
 */
package com.talbevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class SelfCheckTest
{
	private static String run(Consumer<String[]> main)
	{
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			main.accept(new String[0]);
		}
		finally
		{
			System.setOut(saved);
		}
		return out.toString();
	}

	private static long passedLines(String output)
	{
		return output.lines().filter(line -> line.endsWith("passed.")).count();
	}

	@Test
	void selfChecksPrintOnlyTheirPassedLines()
	{
		String tli = run(AesCryptoProviderTli::main);
		// Ten passed lines out of eleven allows exactly one other line; the key wrapper likewise
		// prints one extra, while DeriveKey prints passed lines only.
		assertEquals(10, passedLines(tli), tli);
		assertEquals(11, tli.lines().count(), tli);

		String derive = run(DeriveKey::main);
		assertEquals(3, passedLines(derive), derive);
		assertEquals(3, derive.lines().count(), derive);

		String wrap = run(AesKeyWrapper::main);
		assertEquals(2, passedLines(wrap), wrap);
		assertEquals(3, wrap.lines().count(), wrap);

		assertTrue(run(DigestSha256::main).startsWith("  simple digest test passed."));
	}
}
