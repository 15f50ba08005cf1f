package com.ca.siteminder.sdk.agentapi.crypto;

import java.security.SecureRandom;

/**
 * Process-wide random generator of the agent API.
 */
public class SmSecureRandom
{
	/**
	 * A single instance shared by all callers; SecureRandom may be used from many threads at once.
	 */
	private static final SecureRandom c_random = new SecureRandom();

	public static void nextBytes(byte[] bytes)
	{
		c_random.nextBytes(bytes);
	}

	/**
	 * Adds the seed to the generator's seed; it never replaces it.
	 */
	public static void setSeed(byte[] seed)
	{
		c_random.setSeed(seed);
	}

	public static int nextInt()
	{
		return c_random.nextInt();
	}

	public static int nextInt(int bound)
	{
		// bound must be positive or IllegalArgumentException is thrown; the result runs from 0 to
		// bound - 1.
		return c_random.nextInt(bound);
	}
}
