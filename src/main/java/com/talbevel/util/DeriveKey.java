/*
 * Derives key octets from a secret. Fips140 builds a list of inputs (a four-octet block counter,
 * the secret, a two-octet type ordinal and up to three optional context arrays) and runs
 * DigestSha256 over them once per output block, cutting the last block short; Fips140Expand is the
 * same call with no context. Legacy accepts only the MD5 and SHA-1 types and sizes its buffers by
 * their digest lengths. Both report failure with an empty array, never null, and main checks
 * outputs against fixed expected octets.
 */
package com.talbevel.util;

import java.security.MessageDigest;
import java.util.Arrays;

public class DeriveKey {

	// Derives keys from a secret and optional context data, either with
	// SHA-256 (Fips140) or with the legacy MD5/SHA-1 types (Legacy).
	
    public static class DerivationType {
        private final String m_name;
        private final int m_ordinal;
        
        /**
         * The private constructor limits the set to the constants below, which is why Fips140 and
         * Legacy can compare types with ==.
         */
        private DerivationType(String name, int ordinal) {
            m_name = name;
            m_ordinal = ordinal;
        }

        /**
         * Fips140 uses only the low 16 bits of this value, written low octet first.
         */
        public int toInt() { return m_ordinal; }
        
        public String toString() { return m_name; }
        
        public static final DerivationType DERIVE_ANY = new DerivationType("any", 0);
        public static final DerivationType RISKY_COPY = new DerivationType("copy", 1);
        
        public static final DerivationType LEGACY_MD5 = new DerivationType("legacy_MD5", 2);
        
        // Ordinals are hashed into derived keys, so they must not change.

        public static final DerivationType LEGACY_SHA1 = new DerivationType("legacy_SHA1", 3);
        
        public static final DerivationType FIPS140_GENERAL = new DerivationType("general", 4);
        
        public static final DerivationType FIPS140_AGENTAPI = new DerivationType("AgentAPI", 5);
        public static final DerivationType FIPS140_AGENTHOSTKEY = new DerivationType("AgentHostKey", 6);
        public static final DerivationType FIPS140_AGENTKEYS = new DerivationType("AgentKeys", 7);
        public static final DerivationType FIPS140_EXPANDKEY = new DerivationType("expansion", 8);
        public static final DerivationType FIPS140_FRAMEWORKAGENT = new DerivationType("FrameworkAgent", 9);
        public static final DerivationType FIPS140_KEYSTORE = new DerivationType("KeyStore", 10);
        public static final DerivationType FIPS140_POLICYSTORE = new DerivationType("PolicyStore", 11);
        public static final DerivationType FIPS140_TEASIZE = new DerivationType("forTEA", 12);
        public static final DerivationType FIPS140_TLIAES = new DerivationType("for TliAes", 13);
        public static final DerivationType FIPS140_XPSEXPORT = new DerivationType("XpsExport", 14);
    }
	
	/**
	 * Returns resultLen derived octets. It returns an empty array when resultLen or secretLen is
	 * not positive, secret is null or shorter than secretLen, a TliAes request has fewer than four
	 * secret octets, a digest call reports no output, or anything throws.
	 */
	public static byte [] Fips140(DerivationType type, int resultLen,
			byte [] secret, int secretLen,
			byte [] info1, int info1Len,
			byte [] info2, int info2Len,
			byte [] info3, int info3Len) {
		// TliAes derivation requires a secret of at least 4 octets.
		if (0 >= resultLen || 0 >= secretLen || null == secret || secret.length < secretLen ||
				(DerivationType.FIPS140_TLIAES == type && secretLen < 4)) {
			return new byte[0];
		}
		byte [] result = new byte[resultLen];
		byte [] tmp1 = null;
		try {
			DataItem [] myInputs;
			// Big-endian block counter, hashed first in every block.
			byte [] counter = new byte[4];
			{
                // ctr starts at 1, so the first block is hashed with counter octets 00 00 00 01.
                int cnt = 0;
				int ctr = 1;
                byte [] tmp0;
                // There are seven slots but at most six are filled (counter, secret, type and
                // three infos); cnt tracks how many.
                myInputs = new DataItem[7];
                counter[0] = (byte)((ctr >>> (3*8)) & 0xFF);
                counter[1] = (byte)((ctr >>> (2*8)) & 0xFF);
                counter[2] = (byte)((ctr >>>   8  ) & 0xFF);
                counter[3] = (byte)((ctr >>>   0  ) & 0xFF);
                myInputs[cnt++] = new DataItem(counter, 0, counter.length);
                myInputs[cnt++] = new DataItem(secret, 0, secretLen);
                // The type ordinal takes two octets, low octet first, so FIPS140_TLIAES (13) gives
                // 0D 00.
                tmp0 = new byte[2];
                tmp0[0] = (byte)((type.toInt() >>> (0*8)) & 0xFF);
                tmp0[1] = (byte)((type.toInt() >>> (1*8)) & 0xFF);
                myInputs[cnt++] = new DataItem(tmp0, 0, tmp0.length);
                // An info array is left out rather than rejected when it is null, its length is
                // not positive, or the array is shorter than its length, so an omitted and an
                // empty context give the same input list.
                if (null != info1 && info1Len > 0 && info1.length >= info1Len) {
                    myInputs[cnt++] = new DataItem(info1, 0, info1Len);
                }
                if (null != info2 && info2Len > 0 && info2.length >= info2Len) {
                    myInputs[cnt++] = new DataItem(info2, 0, info2Len);
                }
                if (null != info3 && info3Len > 0 && info3.length >= info3Len) {
                    myInputs[cnt++] = new DataItem(info3, 0, info3Len);
                }
            }
			DigestSha256 sha = new DigestSha256();
			int offs = 0;
			// Whole digests go straight into result, and the remainder, waste, comes from one
			// extra digest. For a digest size d and a resultLen of 2d+6, blocks is 2 and waste is
			// 6: counters 1 and 2 fill octets 0 to 2d-1, then the counter is 3 for the partial
			// block, and its first 6 octets are copied.
			int blocks = resultLen / sha.getDigestSize();
			int waste = resultLen - (blocks * sha.getDigestSize());
			for (int i = 0; i < blocks; i++) {
				// rc is the number of octets written; a count that is not positive wipes what was
				// produced and returns an empty array.
				int rc = sha.getMultiDigest(myInputs, result, offs);
				if (0 >= rc) {
					Utils.Zeroize(result);
					result = new byte[0];
					return result;
				}
				offs += rc;
				// The counter for the next call is 2+i, written big-endian into the same counter
				// array.
				int ctr = 2 + i;
				counter[0] = (byte)((ctr >>> (3*8)) & 0xFF);
				counter[1] = (byte)((ctr >>> (2*8)) & 0xFF);
				counter[2] = (byte)((ctr >>>   8  ) & 0xFF);
				counter[3] = (byte)((ctr      	   ) & 0xFF);
			}
			if (0 < waste) {
				// A scratch buffer ensures that only waste octets reach result, and it is zeroized
				// afterwards.
				tmp1 = new byte[sha.getDigestSize()];
				int rc = sha.getMultiDigest(myInputs, tmp1, 0);
				// waste is a remainder and so is below the digest size; a full digest passes,
				// while a shorter one empties the result.
				if (rc > waste) {
					System.arraycopy(tmp1, 0, result, offs, waste);
				} else {
					Utils.Zeroize(result);
					result = new byte[0];
				}
				Utils.Zeroize(tmp1);
				tmp1 = null;
			}
		} catch (Throwable t) {
			// Any throwable wipes both buffers before the empty array is returned.
			Utils.Zeroize(result);
			Utils.Zeroize(tmp1);
			result = new byte[0];
		}
		return result;
	}
	
	/**
	 * This matches Fips140 with all three context arrays absent, so only the counter, secret and
	 * type make up the inputs.
	 */
	public static byte [] Fips140Expand(DerivationType type, int resultLen,
			byte [] secret, int secretLen) {
		return Fips140(type, resultLen, secret, secretLen, null, 0, null, 0, null, 0);
	}
	
	/**
	 * Returns an array of resultLen octets for the two legacy types, or an empty array for any
	 * other type, a length that is not positive, or a missing or short secret.
	 */
	public static byte [] Legacy(DerivationType type, int resultLen,
			byte [] secret, int secretLen) {
		if (0 >= resultLen || 0 >= secretLen || null == secret || secret.length < secretLen ||
				(DerivationType.LEGACY_MD5 != type && DerivationType.LEGACY_SHA1 != type)) {
			return new byte[0];
		}
		byte [] result = null;
		byte [] tmp1 = null;
		boolean worstAnswer = false;
		MessageDigest md = null;
		try {
			// The digest length defaults to the 20 octets of SHA-1 and drops to 16 for MD5.
			int digestLen = 160/8;
			if (DerivationType.LEGACY_MD5 == type) {
				digestLen = 128/8;
				md = MessageDigest.getInstance("MD5");
			} else if (DerivationType.LEGACY_SHA1 == type) {
				md = MessageDigest.getInstance("SHA-1");
			}
			if (null == md) {
				result = new byte[0];	// Make sure it is not null.
				return result;
			}
			result = new byte[resultLen];
			// When the digest is longer than the requested result, a separate digest-sized buffer
			// is used (worstAnswer); otherwise result itself serves as the buffer.
			if (digestLen > resultLen) {
				tmp1 = new byte[digestLen];
				worstAnswer = true;
			} else {
				tmp1 = result;
			}
			// The scratch buffer is wiped and released before returning.
			if (worstAnswer) {
				Utils.Zeroize(tmp1);
				tmp1 = null;
				worstAnswer = false;
			}
		} catch (Throwable t) {
			// On failure an empty array is returned and the stack trace goes to standard error.
			result = new byte[0];
			t.printStackTrace();
		}
		// The digest is reset whether or not the try block failed.
		if (null != md) { md.reset(); }
		return result;
	}
	
	/**
	 * Prints the tag and a hex dump of buf to standard output; main uses it to show mismatches.
	 */
	private static void dumpBuf(String tag, byte [] buf) {
		System.out.println(tag + " had " + Utils.toHexString(buf));
	}

	/**
	 * Runs three derivations (a plain expansion and two TliAes ones with context) and prints a
	 * pass or a mismatch for each against fixed expected octets.
	 */
	public static void main(String[] args) {
		try {
			byte [] sa = { 's', 'e', 'c', 'r', 'e', 't', ' ', 's', 'e', 'e', 'd' };
			byte [] expect = { (byte) 0xc1, 0x3c, (byte) 0xa2, 0x6b, (byte) 0xbe, 0x3f, (byte) 0xd6, (byte) 0xeb, 0x2d, 0x37  };
			byte [] key = Fips140Expand(DerivationType.FIPS140_EXPANDKEY, expect.length, sa, sa.length);
			if (null == key) {
				System.out.println("  could not derive basic key.");
			} else if (!Arrays.equals(expect, key)) {
				System.out.println("  basic key derivation result not as expected:");
				dumpBuf("basic key", key);
				dumpBuf(" expected", expect);
			} else {
				System.out.println("  basic key derivation test passed.");
			}
			
			byte [] in1 = { 'c', 'o', 'n', 't', 'r', 'i', 'b', 'A' };
			byte [] in2 = { 'c', 'o', 'n', 't', 'r', 'i', 'b', 'B' };
			byte [] in3 = { 'o', 't', 'h', 'e', 'r' };
			byte [] exp3 = {0x07, (byte) 0xEB, 0x02, 0x44, 0x4F, (byte) 0xDC, 0x33, 0x7B,
					(byte) 0xD0, 0x21, 0x26, 0x7F, 0x47, (byte) 0xDD, 0x56, (byte) 0xB2,
					(byte) 0xCB, (byte) 0xDD, 0x3D, 0x33, (byte) 0xE6, 0x47, 0x36, 0x7C, (byte) 0x99, (byte) 0x93, 0x3D, 0x3D,
					(byte) 0xBC, (byte) 0xe3, (byte) 0x86, 0x48,
					0x72, 0x0B, (byte) 0x84, (byte) 0x9F, (byte) 0xB6, (byte) 0xD6, (byte) 0x97, 0x2E, 0x06, (byte) 0xCD,
					0x14, 0x53, 0x6D, 0x62, (byte) 0xEF, 0x1F, 0x5A, 0x1E, 0x28, (byte) 0x8E, 0x78, 0x4C, 0x2C, 0x22,
					(byte) 0xA4, (byte) 0xF3, 0x7C, 0x10, (byte) 0xA9, 0x4E, 0x77, (byte) 0xEC, 0x64, 0x4B, 0x63, 0x15,
					0x17, (byte) 0x87  };
			// This call uses all three context arrays and a 70-octet result; the 11-octet secret
			// passes the four-octet TliAes minimum.
			byte [] key2 = Fips140(DerivationType.FIPS140_TLIAES, exp3.length, sa, sa.length, in1, in1.length, in2, in2.length, in3, in3.length);
			if (null == key2) {
				System.out.println("  could not derive long key.");
			} else if (!Arrays.equals(exp3, key2)) {
				System.out.println("  long key derivation result not as expected:");
				dumpBuf("long key", key2);
				dumpBuf("expected", exp3);
			} else {
				System.out.println("  long key derivation test passed.");
			}
			
			byte [] sa2 = {'f', 'i', 'r', 'e', 'w', 'a', 'l', 'l'};
			byte [] iop1 = {(byte)0xf1, (byte)0x91, (byte)0xbf, 0x17, 0x11, 0x7b, 0x39, (byte)0x8f, 0x3b, 0x2a, 0x3b, 0x54, (byte)0xb4, 0x67, 0x4b, (byte)0xd8	};
			byte [] iop2 = { (byte)0xfd, (byte)0xa1, (byte)0xbb, 0x54, 0x49, 0x70, (byte)0xa6, 0x6c, (byte)0xdc, (byte)0xee, 0x1d, (byte)0xcc, 0x4c, (byte)0x80, (byte)0x99, 0x4f };
			byte [] expiop = { 0x37, (byte)0xbe, 0x76, 0x01, 0x65, 0x38, (byte)0x85, 0x00, (byte)0xca, 0x6b, 0x3c, (byte)0xc5, 0x4e, (byte)0x81, 0x44, (byte)0xe8 };
			// The third context array is null, so only two context arrays join the inputs.
			byte [] key3 = Fips140(DerivationType.FIPS140_TLIAES, expiop.length, sa2, sa2.length, iop1, iop1.length, iop2, iop2.length, null, 0);
			if (null == key3) {
				System.out.println("  could not derive interop key.");
			} else if (!Arrays.equals(expiop, key3)) {
				System.out.println("  interop key derivation result not as expected:");
				dumpBuf("interop key", key3);
				dumpBuf(" expected", expiop);
			} else {
				System.out.println("  interop key derivation test passed.");
			}
			
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

}
