/*
 * Checks that AesCryptoProviderString encrypts a byte range and decrypts a range at any offset,
 * and that Init after the no-argument constructor yields a provider compatible with one built from
 * the 48-byte key material in one go.
 */
package com.talbevel.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AesCryptoProviderStringTest
{
	// IV, AES key and HMAC key, 16 bytes each
	private static final byte[] KEY_MATERIAL = "0123456789abcdefFEDCBA9876543210hmac key 16 byte".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] TEXT = "secret text".getBytes(StandardCharsets.US_ASCII);

	@Test
	void encryptsAndDecryptsTheGivenRangesAgainAndAgain()
	{
		AesCryptoProviderString crypto = new AesCryptoProviderString(KEY_MATERIAL);
		// The brackets around the text show that only the range at offset 2, length 11, is
		// encrypted.
		byte[] framed = "[[secret text]]".getBytes(StandardCharsets.US_ASCII);
		byte[] encrypted = crypto.Encrypt(framed, 2, TEXT.length);
		assertArrayEquals(TEXT, crypto.Decrypt(encrypted, 0, encrypted.length));

		byte[] held = new byte[encrypted.length + 4];
		// Placing the ciphertext at offset 2 of a larger array checks that Decrypt honours its
		// offset and length.
		System.arraycopy(encrypted, 0, held, 2, encrypted.length);
		assertArrayEquals(TEXT, crypto.Decrypt(held, 2, encrypted.length));
	}

	@Test
	void initAfterTheNoArgumentConstructorGivesAWorkingProvider()
	{
		AesCryptoProviderString crypto = new AesCryptoProviderString();
		// Init gets the three 16-byte slices in array order with 128 between the second and third;
		// returning 0 and being decrypted by the combined-array provider shows both setups agree.
		assertEquals(0, crypto.Init(Arrays.copyOfRange(KEY_MATERIAL, 0, 16), Arrays.copyOfRange(KEY_MATERIAL, 16, 32), 128,
			Arrays.copyOfRange(KEY_MATERIAL, 32, 48)));
		byte[] encrypted = crypto.Encrypt(TEXT, 0, TEXT.length);
		assertArrayEquals(TEXT, new AesCryptoProviderString(KEY_MATERIAL).Decrypt(encrypted, 0, encrypted.length));
	}
}
