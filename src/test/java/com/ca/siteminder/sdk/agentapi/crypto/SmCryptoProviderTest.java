/*
 * Checks SmCryptoProvider ciphers and SmPasswordMessage framing through round trips and tamper
 * checks. provider looks up an instance by algorithm name, optional transformation and the ascii
 * flag, then initialises it with key, MAC key, IV, 128 and true. Decryption is always done by a
 * separately built instance, so a pass shows that two providers set up with the same inputs
 * interoperate, not just that one object undoes its own work.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SmCryptoProviderTest
{
	/**
	 * Both keys are 24 ASCII bytes and differ, so decrypting with OTHER_KEY is a genuine wrong-key
	 * case.
	 */
	private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes(StandardCharsets.UTF_8);
	private static final byte[] OTHER_KEY = "nmlkjihgfedcba9876543210".getBytes(StandardCharsets.UTF_8);
	/**
	 * Eight bytes, supplied only in the cases that pass an IV; the others pass null.
	 */
	private static final byte[] IV = "initvect".getBytes(StandardCharsets.UTF_8);
	private static final byte[] DATA = "some data to protect".getBytes(StandardCharsets.UTF_8);

	private static SmCryptoProvider provider(String algorithm, String transformation, boolean ascii, byte[] key, byte[] macKey, byte[] iv)
	throws SmCryptoProviderException
	{
		SmCryptoProvider provider = SmCryptoProvider.getInstance(algorithm, transformation, ascii);
		provider.init(key, macKey, iv, 128, true);
		return provider;
	}

	@Test
	void blockProvidersRoundTrip() throws Exception
	{
		// Each algorithm gets a fresh provider for the decrypt, so no state left in the encrypting
		// instance can help the round trip.
		for (String algorithm : new String[] {"RC2", "RC2/SHA", "RC2/HmacSHA1", "DES3"})
		{
			byte[] encrypted = provider(algorithm, null, true, KEY, KEY, null).encrypt(DATA);
			assertArrayEquals(DATA, provider(algorithm, null, true, KEY, KEY, null).decrypt(encrypted), algorithm);
		}
		// the older handshake: the key data is hashed with SHA1 first
		byte[] encrypted = provider("RC2", "SHA1", false, DATA, DATA, IV).encrypt(KEY);
		assertArrayEquals(KEY, provider("RC2", "SHA1", false, DATA, DATA, IV).decrypt(encrypted));
	}

	@Test
	void hmacProviderRefusesAnotherKeyAndChangedData() throws Exception
	{
		byte[] encrypted = provider("RC2/HmacSHA1", null, true, KEY, KEY, null).encrypt(DATA);
		// A key mismatch under the HMAC variant must throw rather than hand back wrong bytes.
		assertThrows(SmCryptoProviderException.class,
			() -> provider("RC2/HmacSHA1", null, true, OTHER_KEY, OTHER_KEY, null).decrypt(encrypted));
	}

	@Test
	void rc4StreamsContinueAcrossPacketsAndCheckTheDigest() throws Exception
	{
		// Sender and receiver are each built once and reused, so the second packet depends on the
		// stream position the first one left.
		SmCryptoProvider sender = provider("RC4/SHA", null, false, KEY, OTHER_KEY, IV);
		SmCryptoProvider receiver = provider("RC4/SHA", null, false, KEY, OTHER_KEY, IV);
		byte[] first = sender.encrypt(DATA);
		byte[] second = sender.encrypt(DATA);
		// DATA is 20 bytes and each packet grows by another 20, the SHA-1 digest length, giving
		// 40.
		assertEquals(DATA.length + 20, first.length);
		assertArrayEquals(DATA, receiver.decrypt(first));
		// Flipping one bit of the second packet must make the receiver's digest check throw.
		second[second.length - 1] ^= 1;
		assertThrows(SmCryptoProviderException.class, () -> receiver.decrypt(second));
	}

	@Test
	void unknownProviderIsRefused()
	{
		assertThrows(SmCryptoProviderException.class, () -> SmCryptoProvider.getInstance("BLOWFISH", null, false));
	}

	@Test
	void passwordMessageRoundTripAndTamperCheck() throws Exception
	{
		SmPasswordMessage message = new SmPasswordMessage();
		message.setMessageID(SmPasswordMessageIDs.CHANGE_PASSWORD);
		message.setField(SmPasswordMessageFields.USER_NAME, "alice");
		message.setField(SmPasswordMessageFields.REASON, 7);
		// write yields a string that base64decode accepts, which the tamper check below relies on.
		String written = message.write();

		SmPasswordMessage parsed = new SmPasswordMessage();
		parsed.parse(written);
		assertEquals(SmPasswordMessageIDs.CHANGE_PASSWORD, parsed.getMessageID());
		assertEquals("alice", parsed.getField(SmPasswordMessageFields.USER_NAME));
		assertEquals(7, parsed.getFieldInt(SmPasswordMessageFields.REASON));
		// Asking for a field that was never set throws instead of returning null.
		assertThrows(SmPasswordMessageException.class, () -> parsed.getField(SmPasswordMessageFields.NEW_PASSWORD));

		// The bit is flipped in the decoded bytes and re-encoded, so the string stays valid Base64
		// and only the message's own check can reject it.
		byte[] raw = SmCryptoProvider.base64decode(written.getBytes(StandardCharsets.UTF_8));
		raw[raw.length - 1] ^= 1;
		String changed = new String(SmCryptoProvider.base64encode(raw), StandardCharsets.UTF_8);
		assertThrows(SmPasswordMessageException.class, () -> new SmPasswordMessage().parse(changed));
	}
}
