package com.talbevel.util;

import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

import java.util.Arrays;

/**
 * Wraps and unwraps key material with AES-128 using the AES Key Wrap scheme (six rounds, 0xA6
 * check value), plus a length prefix octet so inputs need not be a multiple of 8 octets.
 */
public class AesKeyWrapper {
	// This implementation is instantiated with a 128-bit (16 bytes) key
	// that it can use to wrap and unwrap keys.
	
	// WrapResultSize computes the size of a wrapped key.
	
	// Wrap converts input octets to a wrapped key.
	// It returns null if anything goes wrong.
	// The input data is not altered.
	// Wrap allocates and returns a new buffer big enough to contain the
	// result.

	// Unwrap undoes the wrapping process, converting the input octets
	// (and optional offset and length) of an input buffer to a byte array.
	// It returns null if anything goes wrong.  The input data is not altered.
	// Unwrap allocates and returns a new buffer big enough to contain the
	// result.
	
	private static final String algoCrypt = "AES128/ECB/NoPad";
	
	private static final int AES_BLOCK_SIZE = 128/8;	// = 16 octets.
	
	private static final int AES128_KEY_LENGTH = 128/8;		// In octets.
	
	private JSAFE_SymmetricCipher encryptor = null;
	private JSAFE_SymmetricCipher decryptor = null;

	@SuppressWarnings("deprecation")
	public AesKeyWrapper(byte [] keyBytes) {
		encryptor = null;
		decryptor = null;
		// A missing or short key leaves both ciphers null, so every later Wrap or Unwrap call
		// returns null; octets beyond the first 16 are ignored.
		if (null == keyBytes || AES128_KEY_LENGTH > keyBytes.length) { return; }
		JSAFE_SecretKey key = null;
		try {
			key = JSAFE_SecretKey.getInstance("AES", "Java");
			key.setSecretKeyData(keyBytes, 0, AES128_KEY_LENGTH);
			encryptor = JSAFE_SymmetricCipher.getInstance(algoCrypt, "Java");
			encryptor.encryptInit(key);
			decryptor = JSAFE_SymmetricCipher.getInstance(algoCrypt, "Java");
			decryptor.decryptInit(key);
		} catch (Exception e) {
			// On any setup failure both ciphers are cleared and nulled, which again makes the
			// object refuse all work.
			clearSensitiveData();
		}
		// The ciphers keep their own initialized state, so the key object can be cleared once both
		// are set up.
		if (null != key) { key.clearSensitiveData(); }
	}
	
	public void clearSensitiveData() {
		if (null != encryptor) {
	        encryptor.clearSensitiveData();
	        encryptor = null;
		}
		if (null != decryptor) {
	        decryptor.clearSensitiveData();
	        decryptor = null;
		}
	}
	
	public int getKeySize() {
		return AES128_KEY_LENGTH;
	}
	
	/**
	 * Only the first len octets of plain are wrapped; len of 0 is allowed and yields a 16-octet
	 * result.
	 */
	public byte [] Wrap(byte [] plain, int len) {
		if (null == encryptor || null == plain || 0 > len || len > plain.length) { return null; }
		int wrapLen = WrapResultSize(len);
		byte [] result = new byte[wrapLen];
		byte [] block = new byte[16];	// i.e. AES_BLOCK_SIZE.
		// The first 8 octets of block are the integrity register A, starting at the fixed 0xA6
		// value that Unwrap checks for.
		block[0] = block[1] = block[2] = block[3] = block[4] = block[5] = block[6] = block[7] = (byte) 0xA6;
		int cntr;
		int rc, tot;
		boolean fail = false;
		try {
			encryptor.encryptReInit();
			
			// The low-order 4 bits of octet 8 hold the number of padding octets
			// placed before the data.
			rc = wrapLen - (9 + len);
			// Layout: octets 0..7 hold A, octet 8 holds the pad count, then rc zero octets, then
			// the data. For len 2: wrapLen 24, rc 13, data at 22..23.
			result[8] = (byte) (result[8] & ~0xF);
			// rc is always 7..14 because wrapLen is len+16 rounded up to 8, so it fits the low 4
			// bits.
			result[8] = (byte) (result[8] | (0xFF & rc));
			System.arraycopy(plain, 0, result, 9 + rc, len);

			// Number of 8-octet registers after A; for len 2 this is 2.
			tot = wrapLen / 8 - 1;
			rc = 0;
			cntr = 0;
			for (int j = 0; 0 == rc && j < 6; j++) {
				int off = 0;
				for (int i = 0; i < tot; i++) {
				    // ECB without padding buffers a lone half block and returns 0; the next 8
				    // octets complete A||R[i] and return the full 16-octet output.
				    rc = encryptor.encryptUpdate(block, 0, 8, block, 0);
				    if (0 != rc) { fail = true; break; }
				    off += 8;
				    rc = encryptor.encryptUpdate(result, off, 8, block, 0);
				    if (16 != rc) { if (0 == rc) { rc = 1; } fail = true; break; }
				    rc = 0;
				    // The low half of the output becomes the new R[i]; the high half stays in
				    // block as the new A.
				    System.arraycopy(block, 8, result, off, 8);
				    cntr++;
				    // The running step count (1..6*tot) is XORed into A big-endian, matching the
				    // count Unwrap undoes in reverse.
				    block[7] = (byte) (block[7] ^ (0xFF & cntr));
				    block[6] = (byte) (block[6] ^ (0xFF & (cntr >> 8)));
				    block[5] = (byte) (block[5] ^ (0xFF & (cntr >> 16)));
				    block[4] = (byte) (block[4] ^ (0xFF & (cntr >> 24)));
				}
			}
			System.arraycopy(block, 0, result, 0, 8);
		} catch (Throwable t) { fail = true; }
	    if (fail) {
	    	// Any failure discards the partial result so no half-wrapped data is returned.
	    	Utils.Zeroize(result);
	    	Utils.Zeroize(block);
	    	result = null;
	    }
		return result;
	}
	
	/**
	 * Result is oplen+16 rounded up to a multiple of 8, never under 16. Examples: 0 gives 16, 2
	 * gives 24, 24 gives 40.
	 */
	public static int WrapResultSize(int oplen) {
		int result;
		oplen += AesKeyWrapper.AES_BLOCK_SIZE;
		if (oplen <= AesKeyWrapper.AES_BLOCK_SIZE) {
			result = AesKeyWrapper.AES_BLOCK_SIZE;
		} else {
			int mod8 = oplen & 7;
			result = oplen + (0 == mod8 ? 0 : (8 - mod8));
		}
		return result;
	}
	
	public byte [] Unwrap(byte [] ip, int off, int len) {
		// The input parameters give us a buffer without assuming that it is the exact
		// size we need.
		len = len & ~7;
		// Trailing octets past a multiple of 8 are dropped; fewer than 16 usable octets cannot
		// hold A plus one register.
		if (null == decryptor || null == ip || 0 > off || AesKeyWrapper.AES_BLOCK_SIZE > len || off + len > ip.length) { return null; }
		byte [] result = null;
		byte [] block = null;
		boolean fail = false;
		try {
			decryptor.decryptReInit();
			// Work buffer layout: A at 0..7, scratch output at 8..15, registers from 16 onward, so
			// register n (1-based) sits at 8+8n.
			block = new byte[len + 8];
			// The first 8 octets are the integrity checking value.
			int tot = (len - 8) / 8;
			int rc = 0;
			// The step count starts at its final Wrap value and counts down, so the XORs are
			// applied in reverse order.
			int cntr = tot * 6;
			// len is the offset of the last register, since 8+8*tot equals len.
			int dest = len;
			System.arraycopy(ip, off, block, 0, 8);
			System.arraycopy(ip, off + 8, block, 16, len - 8);
			for (int j = 0; 0 == rc && j < 6; j++) {
				dest = len;
				for (int i = 0; i < tot; i++, cntr--) {
					block[7] = (byte) (block[7] ^ (0xFF & cntr));
					block[6] = (byte) (block[6] ^ (0xFF & (cntr >> 8)));
					block[5] = (byte) (block[5] ^ (0xFF & (cntr >> 16)));
					block[4] = (byte) (block[4] ^ (0xFF & (cntr >> 24)));
				    rc = decryptor.decryptUpdate(block, 0, 8, block, 0);
				    if (0 != rc) { fail = true; break; }
					rc = decryptor.decryptUpdate(block, dest, 8, block, 0);
				    if (16 != rc) { if (0 == rc) { rc = 1; } fail = true; break; }
				    rc = 0;
				    System.arraycopy(block, 8, block, dest, 8);
				    dest -= 8;
				}
			}
			if (0xA6 != (0xFF & block[0]) || 0xA6 != (0xFF & block[1]) || 0xA6 != (0xFF & block[2]) || 0xA6 != (0xFF & block[3]) ||
				0xA6 != (0xFF & block[4]) || 0xA6 != (0xFF & block[5]) || 0xA6 != (0xFF & block[6]) || 0xA6 != (0xFF & block[7])) {
				// Integrity check failed; result stays null.
			} else {
				// Octet 16 is the first octet of the unwrapped payload; its low 4 bits give the
				// pad octets to skip before the data.
				rc = block[16] & 15;
				if ((len - 8) - (1+rc) > 0) {
					result = new byte[(len - 8) - (1+rc)];
					System.arraycopy(block, 17+rc, result, 0, result.length);
				} else {
					// A pad count covering all payload octets yields an empty array rather than
					// null.
					result = new byte[0];
				}
		    }
		} catch (Throwable t) {
			Utils.Zeroize(result);
	    	result = null;
	   }
		// The work buffer held plaintext, so it is cleared on every path.
		Utils.Zeroize(block);
		return result;
	}

	public byte [] WrapAscii(byte [] ip, int len) {
		byte [] result = null;
		byte [] tmp1 = null;
		JSAFE_Recode enc = null;
		try {
			tmp1 = Wrap(ip, len);
			if (null != tmp1) {
				enc = JSAFE_Recode.getInstance("Base64-0", "Java");
				enc.encodeInit();
				// Sized by the encoder for its whole output, which may exceed the encoded text; the
				// result is cut to the text.
				result = new byte[enc.getOutputBufferSize(tmp1.length)];
				int rc = enc.encodeUpdate(tmp1, 0, tmp1.length, result, 0);
				rc += enc.encodeFinal(result, rc);
				if (rc != result.length) { result = Arrays.copyOf(result, rc); }
			}
		} catch (Exception ex) {
			Utils.Zeroize(result);
	    	result = null;
		}
		if (null != enc) { enc.clearSensitiveData(); }
		// The binary wrapped form is cleared once encoded.
		Utils.Zeroize(tmp1);
		return result;
	}

	public byte [] UnwrapAscii(byte [] ip, int off, int len) {
		if (null == decryptor || null == ip || 0 > off || 0 > len || off + len > ip.length) { return null; }
		byte [] result = null;
		byte [] tmp1 = null;
		JSAFE_Recode enc = null;
		try {
			enc = JSAFE_Recode.getInstance("Base64-0", "Java");
			enc.decodeInit();
			tmp1 = new byte[enc.getOutputBufferSize(len)];
			int rc = enc.decodeUpdate(ip, off, len, tmp1, 0);
			// decodeFinal is only needed when the update step has not already filled the buffer.
			if (rc != tmp1.length) { rc += enc.decodeFinal(tmp1, rc); }
			// Only the octets actually decoded are passed on; Unwrap further drops any partial
			// 8-octet tail.
			result = Unwrap(tmp1, 0, rc);
		} catch (Exception ex) {
			Utils.Zeroize(result);
	    	result = null;
		}
		Utils.Zeroize(tmp1);
		if (null != enc) { enc.clearSensitiveData(); }
		return result;
	}
	
	public static int WrapAsciiResultSize(int oplen) {
		// Base64 length of the wrapped size plus slack for a partial group and a terminator; 2
		// octets give 24/3*4+5 = 37.
		return (WrapResultSize(oplen) / 3) * 4 + 4 + 1;
	}
	
	private static void dumpBuf(String tag, byte [] buf) {
		System.out.println(tag + " had " + Utils.toHexString(buf));
	}
	
	public static void main(String[] args) {
		byte [] kek = {0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x4b, 0x4c, 0x4d, 0x4e, 0x4f, 0x50};
		byte [] sa = { 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e, 0x6f, 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78 };
		byte [] sa2 = { 0x73, 0x61 };
		byte [] enciop = { 0x17, 0x42, 0x4e, 0x59, 0x42, 0x34, 0x49, 0x78, 0x45, 0x66, 0x6a, 0x4e, 0x53, 0x68, 0x2f, 0x30, 0x63, 0x42, 0x7a, 0x4c, 0x58, 0x72, 0x79, 0x6e, 0x56, 0x48, 0x37, 0x31, 0x45, 0x2b, 0x54, 0x38, 0x36, 0x49 };
		byte [] enc = null;
		byte [] dec = null;
		byte [] dec2 = null;
		try {
			AesKeyWrapper wrapper = new AesKeyWrapper(kek);
			byte [] wrapped = wrapper.WrapAscii(sa, sa.length);
			if (null == wrapped) {
				System.out.println("simple aeskw wrapping error");
			} else {
				System.out.println("  simple aeskw test wrapped " + sa.length + " to get " + wrapped.length + " bytes.");
			}
			
			AesKeyWrapper wrapper2 = new AesKeyWrapper(kek);
			dec = wrapper2.UnwrapAscii(wrapped, 0, wrapped.length);
			if (null == dec) {
				System.out.println("simple aeskw round trip decryption error");
			} else if (!Arrays.equals(sa, dec)) {
				System.out.println("  simple aeskw round trip decryption result not as expected:");
				dumpBuf("  actual", dec);
				dumpBuf("expected", sa);
			} else {
				System.out.println("  simple aeskw round trip decryption test passed.");
			}
			
			// The interop sample carries two leading octets that are not Base64 text, hence the
			// offset of 2.
			dec2 = wrapper2.UnwrapAscii(enciop, 2, enciop.length-2);
			if (null == dec2) {
				System.out.println("simple aeskw decryption interop error");
			} else if (!Arrays.equals(sa2, dec2)) {
				System.out.println("  simple aeskw decryption interop result not as expected:");
				dumpBuf("  actual", dec2);
				dumpBuf("expected", sa2);
			} else {
				System.out.println("  simple aeskw decryption interop test passed.");
			}
		} catch (Throwable ex) {
			ex.printStackTrace(System.out);
		}

	}

}
