/*
 * Provides a two-way AES-128 OFB channel in which each side encrypts with one key and decrypts
 * with the other, and every message carries its own HMAC. Init parses a fixed 85-byte key record,
 * derives a second IV by XOR, and sets up the encryptor and decryptor for the sender or receiver
 * role. Encrypt emits 32 HMAC bytes, a shift block of 1 to 16 bytes whose first byte holds its
 * length, and the data, all encrypted as one stream with no padding. Decrypt reverses this and
 * returns null on a bad HMAC or shift. main runs a sender and a receiver through known-answer
 * round trips.
 */
package com.talbevel.util;

import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

import java.util.Arrays;

public class AesCryptoProviderTli
{
	/**
	 * Set by Init and used by Encrypt and Decrypt; calling either before a successful Init throws
	 * inside its try and returns null.
	 */
	private JSAFE_SymmetricCipher encryptor = null;
	private JSAFE_SymmetricCipher decryptor = null;
	/**
	 * 32-byte HMAC key copied from the key record and shared by both directions, so both peers
	 * compute the same HMAC for the same data.
	 */
	private byte[] hmacKey = null;

	/**
	 * Wipes and drops both ciphers and the HMAC key; Init calls it before building new state and
	 * again after a failure.
	 */
	public void clearSensitiveData()
	{
		if (null != encryptor)
		{
			encryptor.clearSensitiveData();
			encryptor = null;
		}
		if (null != decryptor)
		{
			decryptor.clearSensitiveData();
			decryptor = null;
		}
		Utils.Zeroize(hmacKey);
		hmacKey = null;
	}

	private final static String algoCrypt = "AES128/OFB/NoPad";
	private final static int AES_BLOCK_SIZE = 16;
	private final static int AES128_KEY_LENGTH = 16;

	/**
	 *
	 * inData must be
	 * 1 byte code, must be 0
	 * 1 length byte (16) + 16 bytes first AES key
	 * 1 length byte (16) + 16 bytes second AES key
	 * 1 length byte (16) + 16 bytes IV
	 * 1 length byte (32) + 32 bytes HMAC key
	 * The sender encrypts with the first key and decrypts with the second,
	 * the receiver the other way round.
	 */
	public int Init(byte[] inData, int keyStrength, boolean isSend)
	{
		// Needs at least 85 bytes: code at 0, length bytes at 1, 18, 35 and 52, first key at 2-17,
		// second key at 19-34, IV at 36-51 and HMAC key at 53-84. Bytes past 85 are ignored.
		if ((null == inData) || (inData.length < (1 + 1 + AES128_KEY_LENGTH + 1 + AES128_KEY_LENGTH + 1 + AES128_KEY_LENGTH + 1 + 32)) ||
			(0 != inData[0]) || // only works for 0 code right now
			(AES128_KEY_LENGTH != inData[1]) ||
			(AES128_KEY_LENGTH != inData[AES128_KEY_LENGTH + 2]) ||
			(AES128_KEY_LENGTH != inData[2*AES128_KEY_LENGTH + 3]) ||
			(32 != inData[3*AES128_KEY_LENGTH + 4]))
			return -1;

		int result = -2;
		JSAFE_SecretKey key_ = null;
		byte[] iv0 = null;
		byte[] iv1 = null;
		clearSensitiveData();

		try
		{
			// iv0 receives the IV from the record, and iv1 is iv0 with each byte XORed with 0xCC,
			// so the two directions run with different IVs. iv and key are only aliases used while
			// filling them.
			iv0 = new byte[AES128_KEY_LENGTH];
			iv1 = new byte[AES128_KEY_LENGTH];
			byte[] iv = iv1;
			byte[] key = iv0;

			byte[] inDataPos = inData;
			int byteCount;

			// build IV's.
			System.arraycopy(inDataPos, 2*AES128_KEY_LENGTH + 4, key, 0, AES128_KEY_LENGTH);
			for (byteCount = 0; byteCount < AES128_KEY_LENGTH; byteCount++)
			{
				iv[byteCount] = (byte) (key[byteCount] ^ (byte) 0xCC);
			}
			hmacKey = new byte[32];
			System.arraycopy(inDataPos, 3*AES128_KEY_LENGTH + 5, hmacKey, 0, 32);

			iv = null;
			key = null;
			int encryptKeyPos = 0;
			int decryptKeyPos = 0;
			byte[] encryptIV = null;
			byte[] decryptIV = null;
			// The sender encrypts with the first key and iv0 and decrypts with the second key and
			// iv1. The receiver takes the mirror image, so one side's encryptor matches the other
			// side's decryptor.
			if (isSend)
			{
				encryptKeyPos = 2;
				decryptKeyPos = 1 + AES128_KEY_LENGTH + 2;
				encryptIV = iv0;
				decryptIV = iv1;
			}
			else
			{
				encryptKeyPos = 1 + AES128_KEY_LENGTH + 2;
				decryptKeyPos = 2;
				encryptIV = iv1;
				decryptIV = iv0;
			}

			// One key object serves both ciphers: it is wiped after keying the encryptor and then
			// reloaded from the decryptor's key offset.
			key_ = JSAFE_SecretKey.getInstance("AES", "Java");
			key_.setSecretKeyData(inDataPos, encryptKeyPos, AES128_KEY_LENGTH);
			encryptor = JSAFE_SymmetricCipher.getInstance(algoCrypt, "Java");
			encryptor.setIV(encryptIV, 0, AES_BLOCK_SIZE);
			encryptor.encryptInit(key_);
			key_.clearSensitiveData();
			key_.setSecretKeyData(inDataPos, decryptKeyPos, AES128_KEY_LENGTH);
			decryptor = JSAFE_SymmetricCipher.getInstance(algoCrypt, "Java");
			decryptor.setIV(decryptIV, 0, AES_BLOCK_SIZE);
			decryptor.decryptInit(key_);

			result = 0;
		}
		catch (Throwable t)
		{
			result = -13;
			clearSensitiveData();
		}
		// The IV copies and the key object are wiped on success and failure alike.
		Utils.Zeroize(iv0);
		Utils.Zeroize(iv1);

		if (null != key_)
			key_.clearSensitiveData();

		return result;
	}

	/**
	 * 32 bytes for HMAC, 1 to AES_BLOCK_SIZE bytes of shift, plus actual data.
	 *
	 * @param length - how many bytes of data will be encrypted
	 * @return how many bytes will be in the output array
	 */
	public static int EncryptionResultSize(int length)
	{
		// Negative lengths count as 0. shift is 1 to 16, so that 32 + shift + length is a multiple
		// of 16, with a full 16 when 32 + length is already aligned. Examples: 0 gives 48 with
		// shift 16, 1 gives 48 with shift 15, 15 gives 48 with shift 1, and 16 gives 64.
		if (length < 0)
			length = 0;
		int shift = AES_BLOCK_SIZE - ((32 + length) % AES_BLOCK_SIZE);
		if ((0 >= shift) || (AES_BLOCK_SIZE < shift))
			shift = AES_BLOCK_SIZE;
		return 32 + shift + length;
	}
	
	public byte[] Encrypt (byte[] inBuff, int length)
	{
		// A null buffer is accepted only with length 0, producing a message of just the HMAC and a
		// 16-byte shift block. Data is always read from index 0.
		if (((null == inBuff) && (length > 0)) || (length < 0) ||
			((null != inBuff) && (length > inBuff.length)))
			return null;

		// shift pads hmac + shift + data to whole AES blocks
		int shift = AES_BLOCK_SIZE - ((32 + length) % AES_BLOCK_SIZE);
		// A shift outside 1 to 16 can arise only when 32 + length overflows int; here it returns
		// null rather than clamping as EncryptionResultSize does.
		if ((0 >= shift) || (AES_BLOCK_SIZE < shift))
			return null;

		byte[] outBuff = null;
		byte[] shiftBuff = null;
		byte[] hmac = null;

		try
		{
			// The shift block is zero except for its first byte, which tells Decrypt where the
			// data starts; for 1 data byte, shift is 15, so the block is 15 followed by fourteen
			// zeros.
			shiftBuff = new byte[shift];
			shiftBuff[0] = (byte) shift;

			// compute HMAC over length bytes of input data
			hmac = DigestSha256.getHMAC(hmacKey, inBuff, 0, length);

			// outBuff is hmac + block offset + plaintext
			outBuff = new byte[32 + shift + length];

			// In OFB mode output matches input length with no final block, so the three updates
			// must fill outBuff exactly; any other total returns null.
			int outSize = 0;

			outSize += encryptor.encryptUpdate(hmac, 0, hmac.length, outBuff, outSize);
			outSize += encryptor.encryptUpdate(shiftBuff, 0, shiftBuff.length, outBuff, outSize);
			outSize += encryptor.encryptUpdate(inBuff, 0, length, outBuff, outSize);
			if (outSize != outBuff.length)
			{
				Utils.Zeroize(outBuff);
				outBuff = null;
			}
		}
		catch (Throwable t)
		{
			Utils.Zeroize(outBuff);
			outBuff = null;
		}

		Utils.Zeroize(hmac);
		hmac = null;

		return outBuff;
	}

	public byte[] Decrypt (byte[] outBuff, int length)
	{
		// Anything under 48 bytes cannot hold the 32-byte HMAC and a full shift block, so it
		// returns null at once.
		if ((null != outBuff) && (length <= outBuff.length) && (32 + AES_BLOCK_SIZE <= length))
		{
			byte[] inBuff = null;
			byte[] returnValue = null;
			byte[] hmacLocal = null;

			try
			{
				inBuff = new byte[length];

				// decrypt incoming data
				int inSize = 0;
				inSize = decryptor.decryptUpdate(outBuff, 0, length, inBuff, inSize);

				boolean localResult = true;
				// hmac(32 bytes) + block offset(1 to 16 bytes, its first byte holds the offset length) + data,
				// minimum of 32 + AES_BLOCK_SIZE bytes
				if (inSize < 32 + AES_BLOCK_SIZE)
					localResult = false;

				// inBuff[32] is the decrypted first shift byte, read as signed, so values above
				// 127 give a pos below 32 and are rejected. For a 48-byte message carrying one
				// byte, shift 15 gives pos 47 and inSize 1.
				int pos = 32 + (int) inBuff[32];
				inSize = inSize - pos;
				// the offset byte comes from the decrypted data, so check bounds
				if (0 > inSize)
					localResult = false;
				if (32 > pos)
					localResult = false;

				// check hmac value
				if (localResult)
				{
					// The HMAC is recomputed over the data after the shift block and compared byte
					// by byte with the 32 leading decrypted bytes; a mismatch, or a result that is
					// not 32 bytes, fails.
					hmacLocal = DigestSha256.getHMAC(hmacKey, inBuff, pos, inSize);
					if ((null != hmacLocal) && (32 == hmacLocal.length))
					{
						for (int i = 0; i < 32; i++)
						{
							if (inBuff[i] != hmacLocal[i])
							{
								localResult = false;
								break;
							}
						}
					}
					else
						localResult = false;
				}

				if (localResult)
				{
					returnValue = new byte[inSize];
					// inSize is 0 when no data was sent
					if (inSize > 0)
					{
						System.arraycopy(inBuff, pos, returnValue, 0, inSize);
					}
				}
			}
			catch (Throwable t)
			{
				Utils.Zeroize(returnValue);
				returnValue = null;
			}
			// The decrypted buffer still holds the plaintext and is wiped on every path, so only
			// returnValue keeps the data.
			Utils.Zeroize(hmacLocal);
			hmacLocal = null;
			Utils.Zeroize(inBuff);
			inBuff = null;

			return returnValue;
		}
		return null;
	}

	/**
	 * Prints a label and the buffer in hex; main uses it to show mismatches.
	 */
	private static void dumpBuf (String name, byte[] buf)
	{
		System.out.println(name + " had " + Utils.toHexString(buf));
	}

	/**
	 * One known-answer case: the plaintext, its expected ciphertext length, and the ciphertexts
	 * expected from the sender and from the receiver.
	 */
	private static class testCase
	{
		public byte[] data;
		public int expectedResponseLengths;
		public byte[] expectedSend;
		public byte[] expectedReply;

		testCase (
			byte[] data,
			int expectedResponseLengths,
			byte[] expectedSend,
			byte[] expectedReply)
		{
			this.data = data;
			this.expectedResponseLengths = expectedResponseLengths;
			this.expectedSend = expectedSend;
			this.expectedReply = expectedReply;
		}
	}

	/**
	 * Self-test that builds an 85-byte key record in Init's layout and sets up a sender and a
	 * receiver from it. For each case it checks both ciphertexts against fixed values and both
	 * round trips against the plaintext, printing each outcome.
	 */
	public static void main (String[] argv)
	{
		// key material in the layout expected by Init
		final byte[] keyMaterial =
		{
			// code byte 0
			(byte) 0,
			// length byte + 16 bytes first AES key
			(byte) 0x10,
			(byte) 'B',
			(byte) 'C',
			(byte) 'D',
			(byte) 'E',
			(byte) 'F',
			(byte) 'G',
			(byte) 'H',
			(byte) 'I',
			(byte) 'J',
			(byte) 'K',
			(byte) 'L',
			(byte) 'M',
			(byte) 'N',
			(byte) 'O',
			(byte) 'P',
			(byte) 'Q',
			// length byte + 16 bytes second AES key
			(byte) 0x10,
			(byte) 'S',
			(byte) 'T',
			(byte) 'U',
			(byte) 'V',
			(byte) 'W',
			(byte) 'X',
			(byte) 'Y',
			(byte) 'Z',
			(byte) 'a',
			(byte) 'b',
			(byte) 'c',
			(byte) 'd',
			(byte) 'e',
			(byte) 'f',
			(byte) 'g',
			(byte) 'h',
			// length byte + 16 bytes IV
			(byte) 0x10,
			(byte) 'b',
			(byte) 'c',
			(byte) 'd',
			(byte) 'e',
			(byte) 'f',
			(byte) 'g',
			(byte) 'h',
			(byte) 'i',
			(byte) 'j',
			(byte) 'k',
			(byte) 'l',
			(byte) 'm',
			(byte) 'n',
			(byte) 'o',
			(byte) 'p',
			(byte) 'q',
			// length byte + 32 bytes HMAC key
			(byte) 0x20,
			(byte) 's',
			(byte) 't',
			(byte) 'u',
			(byte) 'v',
			(byte) 'w',
			(byte) 'x',
			(byte) 'y',
			(byte) 'z',
			(byte) 'A',
			(byte) 'B',
			(byte) 'C',
			(byte) 'D',
			(byte) 'E',
			(byte) 'F',
			(byte) 'G',
			(byte) 'H',
			(byte) 'I',
			(byte) 'J',
			(byte) 'K',
			(byte) 'L',
			(byte) 'M',
			(byte) 'N',
			(byte) 'O',
			(byte) 'P',
			(byte) 'Q',
			(byte) 'R',
			(byte) 'S',
			(byte) 'T',
			(byte) 'U',
			(byte) 'V',
			(byte) 'W',
			(byte) 'X',
			};
		// Plaintexts of 0, 1, 11, 15 and 16 bytes; the first four fit in one 48-byte message and
		// 16 bytes spills to 64, as EncryptionResultSize gives.
		final testCase[] testCases =
		{
			new testCase(
				new byte[]{},
				// empty string
				EncryptionResultSize(0),
				new byte[]{
					0x4F, (byte) 0x99, (byte) 0xE9, (byte) 0xBC, 0x52, 0x0D, 0x45, 0x77, 0x26, (byte) 0xE9,
					(byte) 0xBC, (byte) 0x84, (byte) 0xDA, 0x47, (byte) 0xA3, (byte) 0xB3, 0x47, (byte) 0xFD,
					0x7B, 0x33, (byte) 0xCF, 0x4E, 0x67, (byte) 0xA4, (byte) 0xBC, 0x2A,
					0x78, (byte) 0xCB, 0x5C, 0x0B, (byte) 0xCE, 0x17, 0x63, 0x5D, (byte) 0xFC, (byte) 0xF1,
					(byte) 0xF3, (byte) 0xAF, 0x1C, (byte) 0xAC, (byte) 0xB1, (byte) 0x96, 0x7F, 0x79,
					(byte) 0xEF, 0x00, 0x72, (byte) 0xB8,
					},
				new byte[]{
					0x7C, (byte) 0xA9, 0x4A, (byte) 0xBA, 0x69, 0x76, (byte) 0xC9, (byte) 0xA1,
					(byte) 0xE4, 0x54, 0x69, (byte) 0xB2, (byte) 0xBE, 0x65, 0x44, (byte) 0xD3,
					0x46, (byte) 0x9C, (byte) 0x8A, (byte) 0x9B, 0x3D, 0x5A, (byte) 0xD8, (byte) 0x92,
					(byte) 0xC7, (byte) 0xC9, (byte) 0xF6, 0x41, (byte) 0xD9, (byte) 0xA1, 0x12, 0x43,
					0x2C, (byte) 0x81, 0x24, 0x69, (byte) 0xE5, (byte) 0xA1, (byte) 0xE7, (byte) 0x82,
					(byte) 0xD8, (byte) 0xB1, (byte) 0xBC, 0x74, 0x73, (byte) 0xE2, 0x7B, 0x28,
				}
			),
			new testCase(
				new byte[]{0x31},
				// "1"
				EncryptionResultSize(1),
				new byte[]{
					0x20, 0x54, (byte) 0xCD, (byte) 0x9C, 0x4F, 0x0F, (byte) 0xAF, (byte) 0x81,
					0x1D, (byte) 0xAC, (byte) 0x9A, 0x70, 0x1B, (byte) 0xF3, 0x10, 0x5C,
					(byte) 0x80, 0x0C, 0x60, 0x77, (byte) 0xED, (byte) 0xA2, (byte) 0x91, (byte) 0xE9,
					(byte) 0xDD, 0x2D, 0x68, 0x20, (byte) 0xF2, (byte) 0x87, (byte) 0xED, (byte) 0xA9,
					(byte) 0xB7, (byte) 0xC6, 0x6B, 0x1D, (byte) 0xEF, 0x75, (byte) 0xC1, 0x5B,
					(byte) 0xA8, 0x51, (byte) 0xF6, (byte) 0xC9, 0x0C, (byte) 0x9D, 0x4C, 0x2A,
				},
				new byte[]{
					0x1B, (byte) 0x97, (byte) 0xC4, 0x2A, (byte) 0xFF, (byte) 0x87, 0x39, (byte) 0x8B,
					0x04, (byte) 0x91, 0x12, (byte) 0xB4, 0x0A, 0x5E, 0x7E, (byte) 0xAA,
					0x6D, (byte) 0xEA, 0x2C, (byte) 0xD5, (byte) 0xBB, (byte) 0xAD, 0x13, (byte) 0xE4,
					0x43, (byte) 0xD7, 0x66, (byte) 0xCE, (byte) 0xC1, 0x34, 0x10, 0x52,
					(byte) 0xAA, 0x24, (byte) 0xF4, (byte) 0xAD, (byte) 0x81, 0x0C, 0x34, 0x18,
					0x52, 0x38, (byte) 0xBF, 0x52, 0x0B, 0x11, 0x2C, (byte) 0x8A,
				}
			),
			new testCase(
				new byte[]{0x73, 0x65, 0x63, 0x72, 0x65, 0x74, 0x20, 0x74, 0x65, 0x78, 0x74,},
				// "secret text"
				EncryptionResultSize(11),
				new byte[]{
					(byte) 0xF8, 0x13, 0x6E, 0x63, (byte) 0xB5, (byte) 0xD7, 0x34, (byte) 0xCF,
					0x6B, (byte) 0xF5, 0x29, (byte) 0xDB, 0x75, 0x30, 0x1A, 0x54,
					0x64, 0x5E, (byte) 0xED, (byte) 0x92, 0x06, (byte) 0x85, (byte) 0xFE, 0x1A,
					(byte) 0xC9, (byte) 0xA7, 0x5C, (byte) 0x91, (byte) 0x86, (byte) 0xA5, 0x00, (byte) 0x9E,
					(byte) 0xB6, (byte) 0x82, 0x49, (byte) 0xE1, (byte) 0x98, (byte) 0xB1, (byte) 0xF4, (byte) 0xB6,
					0x40, 0x7E, (byte) 0xFC, 0x3E, 0x58, 0x14, (byte) 0xA1, 0x69,
					},
				new byte[]{
					(byte) 0xB0, 0x61, (byte) 0xBA, (byte) 0xCE, (byte) 0xBB, (byte) 0xA5, (byte) 0xC2, (byte) 0xC6,
					(byte) 0xC7, 0x64, 0x3C, 0x3C, (byte) 0xD4, (byte) 0xC7, (byte) 0xCE, (byte) 0xE5,
					(byte) 0xD5, 0x32, 0x1A, 0x54, (byte) 0xA1, 0x51, 0x6E, (byte) 0xE6,
					(byte) 0xD1, 0x03, (byte) 0xAF, (byte) 0xAA, 0x5A, 0x20, (byte) 0xC3, 0x75,
					0x48, 0x58, (byte) 0xDD, 0x11, (byte) 0xD7, (byte) 0xF6, 0x00, 0x16,
					(byte) 0x93, (byte) 0xA1, (byte) 0xEF, (byte) 0xB5, 0x31, 0x08, 0x38, 0x73,
				}
			),
			new testCase(
				new byte[]
				{
					0x6D, 0x79, 0x20, 0x73, 0x65, 0x63, 0x72, 0x65, 0x74, 0x20,
					0x74, 0x65, 0x78, 0x74, 0x2E,
				},
				// "my secret text."
				EncryptionResultSize(15),
				new byte[]{
					0x22, 0x6E, (byte) 0xF0, (byte) 0xD3, (byte) 0x95, (byte) 0x93, 0x64, 0x73,
					(byte) 0xAE, (byte) 0xCF, (byte) 0xDC, 0x75, (byte) 0x8C, (byte) 0x83, 0x2C, 0x39,
					0x14, (byte) 0xF0, 0x02, (byte) 0xEC, 0x76, (byte) 0xCF, 0x4E, 0x15,
					0x01, (byte) 0xE5, 0x7C, 0x0C, 0x40, 0x1D, 0x66, 0x5B,
					0x68, 0x17, 0x78, (byte) 0xFE, 0x58, (byte) 0xD1, 0x3E, 0x3A,
					(byte) 0xAC, 0x3E, 0x4E, 0x46, (byte) 0xA2, (byte) 0xB4, 0x6C, (byte) 0xED,
				},
				new byte[]{
					(byte) 0xC1, (byte) 0xD1, 0x22, (byte) 0xFB, (byte) 0x98, (byte) 0xC8, 0x07, (byte) 0x9E,
					(byte) 0xC7, 0x6C, (byte) 0xC8, 0x73, (byte) 0xAD, 0x20, (byte) 0xE5, 0x69,
					0x7E, (byte) 0xFA, (byte) 0xFA, (byte) 0xE0, (byte) 0x99, (byte) 0xC6, (byte) 0xE4, 0x7B,
					0x52, 0x32, (byte) 0xED, 0x3E, 0x10, 0x30, 0x0F, (byte) 0x98,
					0x26, (byte) 0xD2, (byte) 0x94, (byte) 0xD5, (byte) 0xF2, 0x18, (byte) 0x8B, (byte) 0xB8,
					(byte) 0xB3, 0x0D, (byte) 0xED, (byte) 0xAC, (byte) 0x86, (byte) 0xC5, (byte) 0xF2, 0x27,
				}
			),
			new testCase(
				new byte[]
				{
					0x76, 0x65, 0x72, 0x79, 0x20, 0x73, 0x65, 0x63, 0x72, 0x65,
					0x74, 0x20, 0x74, 0x65, 0x78, 0x74,
				},
				// "very secret text"
				EncryptionResultSize(16),
				new byte[]{
					0x6f, (byte) 0xa9, 0x4f, (byte) 0xee, (byte) 0x98, 0x5b, 0x07, 0x27,
					(byte) 0xe5, (byte) 0x9c, 0x43, 0x20, (byte) 0x99, 0x4b, 0x16, 0x35,
					(byte) 0x81, 0x79, (byte) 0xc3, 0x45, 0x28, (byte) 0xfd, (byte) 0x91, (byte) 0x81,
					0x71, (byte) 0x92, (byte) 0x94, 0x3b, (byte) 0xf2, (byte) 0x82, 0x7e, 0x27,
					0x51, 0x41, (byte) 0xe6, 0x1c, (byte) 0xd2, (byte) 0xfa, 0x16, 0x3f,
					(byte) 0xdd, (byte) 0xac, 0x02, (byte) 0xdd, 0x29, (byte) 0x88, (byte) 0x96, 0x6e,
					0x53, 0x50, (byte) 0xc5, (byte) 0xb9, 0x3e, (byte) 0x93, 0x23, 0x00,
					0x7a, 0x11, (byte) 0xfa, 0x40, (byte) 0xa9, (byte) 0xb9, 0x33, 0x20,
				},
				new byte[]{
					(byte) 0x84, 0x05, (byte) 0xce, 0x36, (byte) 0xda, 0x48, (byte) 0xb9, (byte) 0xc3,
					0x00, 0x3a, (byte) 0x9b, (byte) 0xd9, 0x65, (byte) 0x87, 0x3b, 0x05,
					(byte) 0xa0, (byte) 0xe2, 0x77, 0x39, (byte) 0x89, 0x3b, (byte) 0x9e, (byte) 0x93,
					0x1a, 0x3f, 0x65, 0x7d, 0x2e, (byte) 0xf7, (byte) 0xa5, (byte) 0xa1,
					(byte) 0xef, (byte) 0xd4, 0x15, (byte) 0x96, (byte) 0xf5, 0x2e, (byte) 0xd3, (byte) 0xd5,
					0x3b, (byte) 0xbf, (byte) 0xd4, 0x53, (byte) 0xd7, (byte) 0x89, 0x3f, (byte) 0x89,
					(byte) 0xbc, 0x18, (byte) 0xfe, 0x7b, 0x3d, (byte) 0x88, (byte) 0xfc, (byte) 0xe8,
					(byte) 0xfe, 0x2d, 0x5c, (byte) 0xc7, (byte) 0xb5, (byte) 0x97, 0x6c, 0x5a,
				}
			),
		};
		AesCryptoProviderTli sendCrypto = null;
		AesCryptoProviderTli retCrypto = null;
		byte[] correctData = null;
		byte[] encryptedData = null;
		byte[] decryptedData = null;

		try
		{
			sendCrypto = new AesCryptoProviderTli();
			// Both objects read the same record; true selects the sender role and false the
			// receiver role, so their key and IV use is mirrored.
			int initResult = sendCrypto.Init(keyMaterial, 128, true);
			if (0 != initResult)
			{
				System.out.println("sender Init error " + initResult);
			}
			retCrypto = new AesCryptoProviderTli();
			initResult = retCrypto.Init(keyMaterial, 128, false);
			if (0 != initResult)
			{
				System.out.println("receiver Init error " + initResult);
			}
			System.out.println("  simple aestli round trip tests");

			// Every case reuses the two objects set up once above, encrypting sender-to-receiver
			// first and then receiver-to-sender.
			for (int i = 0; i < testCases.length; i++)
			{
				correctData = testCases[i].data;

				encryptedData = sendCrypto.Encrypt(correctData, correctData.length);
				if (null == encryptedData)
				{
					System.out.println ("  null encryption outBuff for loop send " + i + ":");
				}
				else if (!Arrays.equals(testCases[i].expectedSend, encryptedData))
				{
					System.out.println ("  encrypted data not as expected for loop send " + i + ":");
					dumpBuf ("  actual", encryptedData);
					dumpBuf ("expected", testCases[i].expectedSend);
				}
				// Decryption runs even when the ciphertext differs from the expected bytes, so the
				// round-trip result is reported apart from the known-answer check.
				decryptedData = retCrypto.Decrypt(encryptedData, encryptedData.length);
				if (!Arrays.equals(correctData, decryptedData))
				{
					System.out.println ("  decryption result not as expected for loop send " + i + ":");
					dumpBuf ("  actual", decryptedData);
					dumpBuf ("expected", correctData);
				}
				else
					System.out.println("  loop send " + i + " passed.");

				// The reply sends the same plaintext the other way; it is checked against
				// expectedReply and then decrypted by the sender.
				encryptedData = retCrypto.Encrypt(correctData, correctData.length);
				if (null == encryptedData)
				{
					System.out.println ("  null encryption backBuff for loop send " + i + ":");
				}
				else if (!Arrays.equals(testCases[i].expectedReply, encryptedData))
				{
					System.out.println ("  encrypted data not as expected for loop reply " + i + ":");
					dumpBuf ("  actual", encryptedData);
					dumpBuf ("expected", testCases[i].expectedReply);
				}
				decryptedData = sendCrypto.Decrypt(encryptedData, encryptedData.length);
				if (!Arrays.equals(correctData, decryptedData))
				{
					System.out.println ("  decryption result not as expected for loop receive " + i + ":");
					dumpBuf ("  actual", decryptedData);
					dumpBuf ("expected", correctData);
				}
				else
					System.out.println("  loop reply " + i + " passed.");
			}
		}
		catch (Throwable t)
		{
			// Any exception stops the remaining cases and prints its stack trace to standard
			// output.
			t.printStackTrace(System.out);
		}
	}
}
